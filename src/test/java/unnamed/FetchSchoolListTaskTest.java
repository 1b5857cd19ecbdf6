/*
 * Runs FetchSchoolListTask against the MockWebServer that LocalApi provides and records every
 * message the task posts to a main-looper Handler. With errorCode 0 the test expects message code
 * 200 and a UserProfile2 that combines the id card and name given to the task with the schools and
 * classes from the response's data. With a non-zero errorCode it expects code 201 and the server's
 * errorMessage as the message object. LocalApi.await idles the main looper so the handler actually
 * receives the posted message before the assertions run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The schools and classes a child may be bound to, as the check screen gets them. */
@RunWith(RobolectricTestRunner.class)
public class FetchSchoolListTaskTest {

    /**
     * As a rule it starts the server and repoints the API base URLs before each test, and shuts
     * the server down afterwards.
     */
    @Rule
    public final LocalApi api = new LocalApi();
    /**
     * Field initialisers run before the rule's before(), but the server object already exists
     * here; only its port is chosen later, when it starts.
     */
    private final MockWebServer server = api.server;
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the dispatched message once handleMessage
            // returns, which would clear its what and obj.
            messages.add(Message.obtain(msg));
        }
    };

    @Test
    public void schoolsAndClassesCarryTheChildForTheBindStep() throws Exception {
        // The single response answers the task's one request; its data holds one school and one
        // class.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":0,\"data\":{"
                + "\"school\":[{\"orgCode\":\"S1\",\"orgName\":\"First School\"}],"
                + "\"class\":[{\"classId\":\"C7\",\"className\":\"Class 7\",\"gradeName\":\"Grade 3\"}]}}"));

        // run() executes on the test thread, but the result still reaches the handler through the
        // main looper's queue, which is why the await follows.
        new FetchSchoolListTask(handler, "110101201001011234", "Li Lei").run();
        LocalApi.await(() -> messages.size() == 1);

        assertEquals(200, messages.get(0).what);
        UserProfile2 child = (UserProfile2) messages.get(0).obj;
        assertEquals("110101201001011234", child.getIdCard());
        assertEquals("Li Lei", child.getName());
        // The test expects orgCode to become the school id, orgName its name, and className and
        // gradeName the class's name and grade.
        assertEquals("S1", child.getSchools().get(0).getId());
        assertEquals("First School", child.getSchools().get(0).getName());
        assertEquals("Class 7", child.getClasses().get(0).getClassName());
        assertEquals("Grade 3", child.getClasses().get(0).getGrade());
        RecordedRequest request = server.takeRequest();
        assertEquals("/register/checkChildInfo", request.getRequestUrl().encodedPath());
        // The form body carries the xsid that LocalApi saved for the session.
        assertTrue(request.getBody().readUtf8().contains("xsid=xsid-1"));
    }

    @Test
    public void aRefusalCarriesTheServersMessage() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errorCode\":5,\"errorMessage\":\"no such child\"}"));

        new FetchSchoolListTask(handler, "1", "x").run();
        LocalApi.await(() -> messages.size() == 1);

        // 201 marks a refusal; obj is then the plain errorMessage string, not a profile.
        assertEquals(201, messages.get(0).what);
        assertEquals("no such child", messages.get(0).obj);
    }
}
