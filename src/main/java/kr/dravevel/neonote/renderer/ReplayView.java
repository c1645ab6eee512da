/*
 * Replays a page's strokes over time on a Handler timer. initData derives the time range from the
 * stored strokes. play posts a tick that redraws the page up to runTime, advances runTime by the
 * tick interval times mSpeed, and broadcasts progress until runTime reaches endTime. pause removes
 * the pending tick, stop also resets to the start, and seekTo redraws one frame at a chosen
 * offset, all on the thread that created the view.
 */
package kr.dravevel.neonote.renderer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.LinkedList;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.sdk.util.NLog;

public class ReplayView extends DrawableView
{
	/**
	 * Target frame interval in milliseconds for playback ticks.
	 */
	private static final int TIME_DELAY = 35;

	private long startTime	=0;
	private long endTime		=0;
	private long runTime	=0;

	private long totalTime	=0;
	private boolean canPlay = false;


	private long prevRealTime=0;
	private long currentRealTime=0;

	private boolean isPlaying=false;

	public static final String ACTION_REPLAY = "kr.dravevel.neoviewsdk.broadcast.action.replay";

	public static final String EXTRA_REPLAY_RUNTIME ="kr.dravevel.neoviewsdk.broadcast.extra.runtime";
	public static final String EXTRA_REPLAY_TOTALTIME ="kr.dravevel.neoviewsdk.broadcast.extra.totaltime";

	Handler mTimerHandler = new Handler();
	private int mSpeed=1;

	private Runnable playRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Measures this tick's cost; prevRealTime and currentRealTime feed only the log line.
			long startTimeReplay = System.currentTimeMillis();

			if(prevRealTime == 0)
				prevRealTime = System.currentTimeMillis();
			else
				prevRealTime = currentRealTime;

			currentRealTime = System.currentTimeMillis();

			NLog.d("playRunnable currentRealTime=" + currentRealTime + ", prevRealTime=" + prevRealTime + ",delay = " + (currentRealTime-prevRealTime));

			m_page.RedrawFrameBuffer(runTime);

			Intent intent = new Intent(ACTION_REPLAY);
			intent.putExtra(EXTRA_REPLAY_TOTALTIME, totalTime);
			long t = runTime-startTime;
			// Reported progress is relative to startTime and capped at totalTime.
			intent.putExtra(EXTRA_REPLAY_RUNTIME, t>totalTime?totalTime:t);
			getContext().sendBroadcast(intent);

			long endTimeReplay = System.currentTimeMillis();

			//종료조건
			if(runTime>= endTime)
			{
				stop();
			}
			else
			{
				long elapsedTime = (endTimeReplay-startTimeReplay);

				// Keeps replay time in step with wall time times mSpeed: at speed 2, a 10 ms frame
				// adds 70 and waits 25 ms, while a 50 ms frame adds 100 and reposts at once.
				if(elapsedTime<TIME_DELAY)
				{
					runTime += (mSpeed*TIME_DELAY);
					mTimerHandler.postDelayed(playRunnable, TIME_DELAY-elapsedTime);
				}
				else
				{
					runTime += elapsedTime*mSpeed;
					mTimerHandler.postDelayed(playRunnable, 0);
				}
			}
		}
	};

	private Runnable redrawRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			NLog.d("redrawRunnable runTime="+runTime);
			// Redraws one frame at runTime without advancing it, for seeking while paused.
			m_page.RedrawFrameBuffer(runTime);

			if(runTime>= endTime)
			{
				stop();
			}
		}
	};

	public ReplayView(Context context)
	{
		super(context);

	}

	public ReplayView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ReplayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void play(){
			// Playback needs canPlay, which only initData sets, so initData must run after the
			// strokes and page are loaded.
			if(!canPlay) return;
			isPlaying = true;
			mTimerHandler.post(playRunnable);
	}

	public boolean isPlaying(){
		return isPlaying;
	}

	public void stop(){
			if(!canPlay) return;
			mTimerHandler.removeCallbacks(playRunnable);
			// Stopping resets runTime to startTime through initData.
			initData();
	}

	public void pause(){
			if(!canPlay) return;
			mTimerHandler.removeCallbacks(playRunnable);
			isPlaying = false;
	}

	public void seekTo(long msec){
				// msec is an offset from the first stroke's start, clamped to endTime.
				this.runTime = startTime+msec;
				if(runTime>endTime) runTime = endTime;
				mTimerHandler.post(redrawRunnable);
	}

	public void setSpeed(int speed){
		// Zero maps to 1 so the replay clock keeps moving.
		mSpeed = speed==0?1:speed;
	}

	public void initData(){
		LinkedList<NNStroke> strokes = getStrokes();
		if(strokes==null || strokes.size()==0 || m_page==null){
			canPlay = false;
			startTime = 0;
			endTime = 0;
			runTime = 0;
			totalTime = 0;
		}else{
			canPlay = true;
			// The time range runs from the first stroke's start to the last stroke's end, with
			// archived strokes listed before new ones.
			startTime = strokes.get(0).ts_dot_start;
			endTime = strokes.get(strokes.size()-1).ts_dot_end;
			runTime = startTime;
			totalTime = (endTime-startTime);
		}
		isPlaying=false;

		NLog.d("init canPlay=" + canPlay
				+",startTime"+startTime
				+",endTime"+endTime);
	}

	public boolean canReplay(){
		return canPlay;
	}

	public long getDuration(){
		return totalTime;
	}

	public LinkedList<NNStroke> getStrokes(){
		LinkedList<NNStroke> strokes = new LinkedList<NNStroke>();
		strokes.addAll(getArchivedStrokes());
		strokes.addAll(getNewStrokes());
		return strokes;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Returning false means this view consumes no touch events.
		return false;
	}
}
