/*
 * Launches the system camera to capture a photo or video into a caller-given file and reports the
 * outcome to script through MessageManager events. Both methods first make sure the target file
 * exists, then pass its Uri as EXTRA_OUTPUT and register a listener with the activity's result
 * helper. RESULT_OK sends the finished event with true and the path. Any other result code sends
 * false alone, and exceptions while launching become CameraError with their message.
 */
package com.prisavo.wae.jsobject.Media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;

public class Camera extends WaeAbstractJsObject {
	private static final String	EventCameraError = "CameraError";
	private static final String EventTakePictureFinished = "TakePictureFinished";
	private static final String EventTakeVideoFinished = "TakeVideoFinished";

	@Override
	protected void init() {
	}
	
    public void takePicture(final String imgPath) {
		File vFile = new File(imgPath);
		// createNewFile throws IOException when, for example, the parent directory is missing.
		// That sends CameraError and returns without launching the camera.
		if(!vFile.exists()) {
			try {
				vFile.createNewFile();
			} catch (IOException e) {
				MessageManager.sendMessage(view, objectId, EventCameraError, e.getMessage());
				return;
			}
		}
		
       	try {
            Uri uri = Uri.fromFile(vFile);
    		Intent    intent    = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    		// The listener runs when the camera activity returns, so the finished event arrives
    		// later, not when this method returns.
    		view.activity.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener() {
				
				@Override
				public void run(int resultCode, Intent intent) {
					if(resultCode == Activity.RESULT_OK) {
						MessageManager.sendMessage(view, objectId, EventTakePictureFinished, true,imgPath);
					} else {
						MessageManager.sendMessage(view, objectId, EventTakePictureFinished, false);
					}

				}
			});
    		
       	} catch(Exception ex) {
			MessageManager.sendMessage(view, objectId, EventCameraError, ex.getMessage());
       	}
    }
	
    /**
     * Mirrors takePicture step for step, changing only the capture action and the finished event
     * name.
     */
    public void takeVideo(final String imgPath) {
		File vFile = new File(imgPath);
		if(!vFile.exists()) {
			try {
				vFile.createNewFile();
			} catch (IOException e) {
				MessageManager.sendMessage(view, objectId, EventCameraError, e.getMessage());
				return;
			}
		}
		
       	try {
            Uri uri = Uri.fromFile(vFile);
    		Intent    intent    = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    		view.activity.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener() {
				
				@Override
				public void run(int resultCode, Intent intent) {
					if(resultCode == Activity.RESULT_OK) {
						MessageManager.sendMessage(view, objectId, EventTakeVideoFinished, true,imgPath);
					} else {
						MessageManager.sendMessage(view, objectId, EventTakeVideoFinished, false);
					}

				}
			});
    		
       	} catch(Exception ex) {
			MessageManager.sendMessage(view, objectId, EventCameraError, ex.getMessage());
       	}
    }
}
