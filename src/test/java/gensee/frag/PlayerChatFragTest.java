/*
 * Robolectric tests that host PlayerChatFrag in a bare FragmentActivity. setUp opens it with a
 * default Player, and one test reopens it with a Player whose send succeeds and which supplies the
 * user's name. Tests feed messages through the fragment's callback or click the send and smiley
 * controls, then inspect list rows, the input box and toasts.
 */
package gensee.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.gensee.entity.UserInfo;
import com.gensee.player.Player;
import com.gensee.taskret.OnTaskRet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The live class chat: messages that come in, a send the room refuses or takes, and the smiley panel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerChatFragTest {
    /**
     * Replaced on every open call; the tests read their views from these.
     */
    private FragmentActivity activity;
    private View view;

    @Before
    public void setUp() {
        // With the default Player a send fails, which the first test relies on.
        open(new Player());
    }

    private void open(Player player) {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayerChatFrag frag = PlayerChatFrag.newInstance(player);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        // Running pending transactions at once makes getView non-null right after commit.
        activity.getSupportFragmentManager().executePendingTransactions();
        view = frag.getView();
    }

    @Test
    public void incomingMessageShowsAndFailedSendSaysSo() {
        PlayerChatFrag frag = (PlayerChatFrag) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Simulates an incoming public message. The title is built from the name and the time
        // string passed here.
        frag.onChatWithPublic(1, "王老师", 0, "10:30", "同学们好", 0);

        ListView list = (ListView) view.findViewById(R.id.chat_listview);
        assertEquals(1, list.getAdapter().getCount());
        // The empty-chat placeholder is hidden once a message exists.
        assertEquals(View.GONE, view.findViewById(R.id.rl_default_nochat).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("王老师  10:30", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("同学们好", ((TextView) row.findViewById(R.id.player_chat_item)).getText().toString());

        EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setText("老师好");
        // The default Player refuses the send. A toast appears, the box is still cleared, and
        // nothing is added to the list.
        view.findViewById(R.id.rt_chat_send).performClick();

        assertEquals("发送失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("", edit.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void ownSentMessageShowsTheTimeAfterTheName() {
        open(new Player() {
            @Override
            public void chatToPublic(String text, String richText, OnTaskRet callback) {
                // Reports success synchronously, so the row exists as soon as the click returns.
                callback.onTaskRet(true, 0, null);
            }

            @Override
            public UserInfo getSelfInfo() {
                return new UserInfo("小明");
            }
        });
        ((EditText) view.findViewById(R.id.edit)).setText("老师好");
        view.findViewById(R.id.rt_chat_send).performClick();

        ListView list = (ListView) view.findViewById(R.id.chat_listview);
        View row = list.getAdapter().getView(0, null, list);
        // Own messages show the local clock time as HH:mm:ss after the name, not a passed-in time.
        assertTrue(((TextView) row.findViewById(R.id.tv_title)).getText().toString().matches("小明  \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("老师好", ((TextView) row.findViewById(R.id.player_chat_item)).getText().toString());
    }

    @Test
    public void smileyPanelPutsTheChosenSmileyInTheBox() {
        view.findViewById(R.id.ll_open_smiley).performClick();
        // Opening the panel adds a fragment, so pending transactions must run before the pager can
        // be found.
        activity.getSupportFragmentManager().executePendingTransactions();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.rt_emoji_pager);
        GridView page = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        // The first page holds 21 smileys.
        assertEquals(21, page.getAdapter().getCount());
        page.performItemClick(null, 0, 0);

        String smiley = (String) page.getAdapter().getItem(0);
        // Checking for a non-empty item keeps the equality below from passing on an empty box.
        assertFalse(smiley.isEmpty());
        assertEquals(smiley, ((EditText) view.findViewById(R.id.edit)).getText().toString());

        // A second click closes the panel and removes the tagged smiley fragment.
        view.findViewById(R.id.ll_open_smiley).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PlayerChatFrag.SMILEY_FRAGMENT_TAG) == null);
    }
}
