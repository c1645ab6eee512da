/*
 * Shows, in one text view, the report string returned by CommonUtils.reportStrokeLength for this
 * activity, followed by "End..".
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.CommonUtils;

/**
 * 펜의 좌표점 정리한 결과를 뱉게될 뷰
 */
public class TempStrokeDistanceActivity extends Activity {
	TextView tv = null;
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_tempstroke );
		
		tv = (TextView)findViewById( R.id.temp_tv );
		
		String str = CommonUtils.reportStrokeLength( this ) + "End..";
		
		tv.setText( str );
	}
}
