/*
 * Shows a dialog for picking an email app and sends an email through it. onCreate reads the
 * subject, recipient, CC and attachment paths from the launching intent's extras, then opens the
 * dialog, whose listener callbacks come back to this activity. Choosing once sends with the chosen
 * package, choosing always also saves that package in preferences first, and dismissing sends
 * nothing. Every callback ends by finishing the activity.
 */
package kr.dravevel.neonote.broadcast;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.dialog.SendEmailAppDialogFragment;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.EmailUtils;
import kr.dravevel.neonote.util.PrefHelper;

public class EmailSelectActivity extends FragmentActivity implements SendEmailAppDialogFragment.OnSendEmailAppListener
{
	private String emailSubject = null;
	private String emailTo = null;
	private String emailCc = null;
	private ArrayList<String> attachmentPaths = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
        // Without extras every field stays null and the dialog is still shown.
        if (bundle != null) 
        {
        	emailSubject = bundle.getString("kr.dravevel.neonote.email.subject", null);
        	emailTo = bundle.getString("kr.dravevel.neonote.email.to", null);
        	emailCc = bundle.getString("kr.dravevel.neonote.email.cc", null);
        	attachmentPaths = bundle.getStringArrayList("kr.dravevel.neonote.email.attachment");
        }

        showEmailAppSelectDialog();
	}
	
	private void showEmailAppSelectDialog()
	{
		SendEmailAppDialogFragment.show(getSupportFragmentManager());
	}
	
	private void setNewEmailApp(ResolveInfo info)
	{
		String packageName = info.activityInfo.packageName;

		PrefHelper.getInstance(this).setEmailPackageName(packageName);
	}
	
	@Override
	public void onSendEmailAppOnce(int position, ResolveInfo info)
	{
		if(info != null){
			sendEmail(info.activityInfo.packageName);
    	}
		
		finish();
	}

	@Override
	public void onSendEmailAppAlways(int position, ResolveInfo info)
	{
		if(info != null){
			setNewEmailApp(info);
			sendEmail(info.activityInfo.packageName);
    	}
		
		finish();
	}

	@Override
	public void onSendEmailAppDissmiss()
	{
		finish();
	}

	private void sendEmail(String packageName)
	{
		ArrayList<File> file_list = new ArrayList<File>();

		// Each path becomes a File; a null or empty path list gives an empty attachment list.
		if(attachmentPaths != null && attachmentPaths.size() > 0){
	        for(String path : attachmentPaths){
	        	file_list.add(new File(path));
	        }
		}

		boolean result = EmailUtils.sendPaperUIEmail(this, packageName, emailSubject, emailTo, emailCc, file_list);
		// Only a true result shows the success toast; on false the caller finishes with no
		// message.
		if(result)
		{
			CommonUtils.showToast(this, R.string.t_touch_mail_success);
		}
	}
}
