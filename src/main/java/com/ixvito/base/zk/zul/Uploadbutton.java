package com.ixvito.base.zk.zul;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zk.ui.event.UploadEvent;

/**
 * A button that uploads files and keeps the files of the last upload ({@link #getFiles()}). Its own
 * onUpload listener is added first, so a handler of onUpload already sees the new files.
 */
public class Uploadbutton extends Button {
	private static final long serialVersionUID = 1L;
	private List<Media> files = new ArrayList<Media>();

	public Uploadbutton() {
		super();
		// With upload set, a click opens the file chooser and the chosen files arrive in onUpload.
		setUpload("true");
		addEventListener(Events.ON_UPLOAD, new SerializableEventListener<UploadEvent>() {
			private static final long serialVersionUID = 1L;

			public void onEvent(UploadEvent event) {
				// Each upload replaces the kept files. An upload that brings no media leaves the
				// list empty.
				files.clear();
				Media[] medias = event.getMedias();
				if (medias != null) {
					for (Media media : medias) {
						files.add(media);
					}
				}
			}
		});
	}

	/** The files kept (modifiable). */
	public List<Media> getFiles() {
		return files;
	}

	public void setFiles(List<Media> files) {
		// Must not be null, since the next upload clears and refills this list.
		this.files = files;
	}
}
