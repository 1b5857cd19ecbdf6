/*
 * Renders file messages with the file name, a type icon chosen from the extension and a formatted
 * size, and opens the file on tap. bindView stores the packet as a tag on the content view.
 * onClick reads it back, builds a FileInfo from the body and a local path under the app's external
 * "files" folder, and starts FileAct with it. The tap is ignored unless the list container holds a
 * MessageListFragment, and a toast is shown when external storage is not mounted.
 */
package com.dalsalix.messenger.message.frag;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.codec.protobuf.v3.PIMEMessage;
import com.dalsalix.messenger.message.MessageListFragment;
import com.dalsalix.messenger.message.MessageRenderer;
import com.dalsalix.messenger.ui.file.FileAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.File;
import java.io.IOException;

import unnamed.ChatMessage;
import unnamed.FileInfo;
import unnamed.FileUtils2;
import unnamed.ContactUtils;
import unnamed.ImageLoader;
import unnamed.ResourceIds;

public class FileMessageFragment extends MessageFragment implements MessageRenderer {

	@Override
	public String getType() {
		return "file/url";
	}

	@Override
	public View createView(ChatMessage packet, int position) {
		View retVal = null;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		if (position == 1) {
			retVal = inflater.inflate(ResourceIds.layout.chat_message_file_left, null);
		} else if (position == 2) {
			retVal = inflater.inflate(ResourceIds.layout.chat_message_file_right, null);
		}
		return retVal;
	}

	@Override
	public void bindView(View view, ChatMessage packet, int position) {
		super.bindPeerInfo(view, packet, position);
		TextView tv_file_name = (TextView) view.findViewById(ResourceIds.id.tv_file_name);
		ImageView iv_file_type = (ImageView) view.findViewById(ResourceIds.id.iv_file_type);
		PIMEMessage.BodyFILE body = packet.getFileBody();
		tv_file_name.setText(body.getFilename());

		//获取后缀
		String name = body.getFilename();
		if (!TextUtils.isEmpty(name)) {
			// The extension is whatever follows the last dot. With no dot, lastIndexOf gives -1,
			// so the whole name is taken: "report" yields "report" and the unknown icon. A name
			// ending in "." yields an empty extension, and "a.tar.gz" gives "gz".
			String postfix = name.substring(name.lastIndexOf(".") + 1, name.length());
			if (!TextUtils.isEmpty(postfix)) {
				String fileFormat = postfix.toLowerCase();
				// Matching uses the lower-cased extension, so "PDF" and "pdf" are treated alike.
				if (fileFormat.equals("zip") || fileFormat.equals("rar") || fileFormat.equals("7z")) {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_zip);
				} else if (fileFormat.equals("pdf")) {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_pdf);
				} else if (fileFormat.equals("ppt") || fileFormat.equals("pptx")) {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_ppt);
				} else if (fileFormat.equals("doc") || fileFormat.equals("docx")) {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_word);
				} else if (fileFormat.equals("xls") || fileFormat.equals("xlsx")) {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_excel);
				} else if (fileFormat.equals("wma") || fileFormat.equals("wav") || fileFormat.equals("mp3")
						|| fileFormat.equals("avi") || fileFormat.equals("rmvb")
						|| fileFormat.equals("wma") || fileFormat.equals("rm") || fileFormat.equals("mp4")
						|| fileFormat.equals("3gp")) {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_video);
				} else if (fileFormat.equals("txt") || fileFormat.equals("rtf")) {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_txt);
				} else if (fileFormat.equals("jpg") || fileFormat.equals("png") || fileFormat.equals("jpeg")) {
					// For image files, the file's own URL is loaded into the icon view as a
					// thumbnail.
					ImageLoader.getInstance().displayImage(body.getFileurl(), iv_file_type);
				} else {
					iv_file_type.setImageResource(ResourceIds.drawable.icon_type_unknown);
				}
			} else {
				iv_file_type.setImageResource(ResourceIds.drawable.icon_type_unknown);
			}
		} else {
			iv_file_type.setImageResource(ResourceIds.drawable.icon_type_unknown);
		}

		TextView tv_file_size = (TextView) view.findViewById(ResourceIds.id.tv_file_size);
		tv_file_size.setText(FileUtils2.formatSize(body.getFilesize()));
		View contentView = view.findViewById(ResourceIds.id.content);
		contentView.setTag(ResourceIds.id.position, packet.status);
		contentView.setTag(ResourceIds.id.packet, packet);
		contentView.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == ResourceIds.id.content) {
			Fragment uiComponent = getFragmentManager().findFragmentById(ResourceIds.id.list);
			if (uiComponent instanceof MessageListFragment) {
				final ChatMessage packet = (ChatMessage) v.getTag(ResourceIds.id.packet);
				if (FileUtils2.isExternalStorageMounted()) {
					FileInfo fileInfo = new FileInfo();
					PIMEMessage.BodyFILE body = packet.getFileBody();
					// path holds the remote URL, extra the original file name, and name the
					// intended local copy.
					fileInfo.path = body.getFileurl();
					fileInfo.extra = body.getFilename();
					fileInfo.mimeType = body.getFiletype();
					String filesDir = FileUtils2.getExternalFilesPath(getActivity()) + "/files";
					// The file name comes from the message and may contain path segments; the
					// containment check below decides whether this path is used.
					String localPath = filesDir + "/" + body.getFilename();
					// Returns without opening anything when the resolved path lies outside the
					// files folder.
					if (!isInsideFolder(filesDir, localPath)) {
						return;
					}
					fileInfo.name = localPath;
					Intent intent = new Intent(getActivity(), FileAct.class);
					intent.putExtra(FileInfo.FILE_INFO_KEY, fileInfo);
					startActivity(intent);
				} else {
					ToastAlone.showToast(getActivity(), "sd卡不存在，无法查看文件！");
				}
			}
		}
	}

	/**
	 * Resolves both paths canonically, collapsing ".." and symbolic links, and requires the target
	 * to lie strictly below the folder. With folder "/x/files", "a.pdf" resolves to
	 * "/x/files/a.pdf" and passes, while "../a.pdf" resolves to "/x/a.pdf" and fails. The folder
	 * itself also fails because of the added separator, and any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
