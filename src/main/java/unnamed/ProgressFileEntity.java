/*
 * Sends a file as an HTTP entity and reports progress: writeTo wraps the output stream so each
 * progress callback's byte count becomes a percentage for the listener, if one is set.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressFileEntity extends FileEntity {

	private PercentListener listener;

	protected ProgressFileEntity(File file, String contentType, PercentListener listener){
		super(file, contentType);
		this.listener = listener;
	}
	@Override
	public void writeTo(OutputStream outstream) throws IOException{
		super.writeTo(new ProgressOutputStream(outstream,
						new ProgressOutputStream.ProgressListener2() {
							@Override
							public void onProgress(long transferred) {
								if (listener != null) {
									// Multiplying before dividing keeps integer precision, so 512
									// of 2048 bytes gives 51200 / 2048 = 25.
									int pct = (int) (transferred * 100 / getContentLength());
									listener.onPercent(pct);
								}
							}
						}));
	}
	public interface PercentListener{
		void onPercent(int percent);
	}
}
