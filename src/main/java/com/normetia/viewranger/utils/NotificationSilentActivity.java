/*
 * Handles a "stop" intent by cancelling the first TaskRunner task whose id equals the intent's
 * "id" extra, where a null extra matches only a task with a null id. The activity then finishes at
 * once without showing any content.
 */
package com.normetia.viewranger.utils;

import android.app.Activity;
import android.os.Bundle;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskRunner;

public class NotificationSilentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        String action = this.getIntent().getAction();
        String id = this.getIntent().getStringExtra("id");
		if(action != null && action.equals("stop")){
			for(Task task : TaskRunner.getInstance().getTasks()){
				if((id == null && task.getId() == null) || (task.getId() != null && task.getId().equals(id))) {
					task.cancel();
					break;
				}
			}
		}
		this.finish();
	}
}
