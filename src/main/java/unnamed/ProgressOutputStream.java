/*
 * Wraps an output stream, counts the bytes handed to the wrapped stream and, after each write,
 * reports the running total to the listener if one is set.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream{
	
	private long bytesWritten;
	private ProgressListener2 listener;
	
	public ProgressOutputStream(OutputStream out,ProgressListener2 listener){
		super(out);
		this.listener=listener;
	}
	
	@Override
	public void write(int oneByte) throws IOException{
		out.write(oneByte);
		bytesWritten++;
		if(listener!=null)
			listener.onProgress(bytesWritten);
	}
	
	@Override
	public void write(byte[] buffer,int offset,int length) throws IOException{
		out.write(buffer,offset,length);
		// Adds length, not the buffer size, so writing 10 bytes at offset 5 of a 100-byte array
		// adds 10.
		bytesWritten+=length;
		if(listener!=null)
			listener.onProgress(bytesWritten);
	}

	public interface ProgressListener2{
		void onProgress(long transferred);
	}
}
