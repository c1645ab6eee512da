/*
 * Schedules handwriting recognition for the 2019 planner on the handler it inherits from
 * CalendarProManager. Each call to setCalendarRecognizeTimer cancels the pending runnable, then
 * either runs a new one at once on a snapshot of the strokes or runs it after 8 seconds on the
 * live stroke list. inputStrokes runs recognition on a given batch right away, with no listener.
 */
package kr.dravevel.neonote.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.Stroke;

public class CalendarNCPlanner2019Manager extends CalendarProManager {

    public CalendarNCPlanner2019Manager(Context context){
        super(context);
    }

    @Override
    public void setCalendarRecognizeTimer(Dot dot, boolean isActionCalendar) {

        // Removing the earlier runnable restarts the 8-second wait, so only the call made after
        // the last stroke fires.
        if (mCalendarRecognizeRunnable != null) {
            mHandler.removeCallbacks(mCalendarRecognizeRunnable);
        }

        if (isActionCalendar) { //이벤트 발생 시 바로 실행이면
            // The snapshot keeps strokes added to calendarStrokeList later out of this immediate
            // run.
            ArrayList<Stroke> currentCalendarStrokeList = new ArrayList<>(calendarStrokeList);

            Collections.copy(currentCalendarStrokeList, calendarStrokeList);

            mCalendarRecognizeRunnable = new CalendarNCPlanner2019RecognizeRunnable(mContext, dot.noteId, dot.pageId, currentCalendarStrokeList, this, isActionCalendar);

            mHandler.post(mCalendarRecognizeRunnable); //바로 실행
        } else { //딜레이가 필요한 경우
            // The shared list is passed itself, so strokes added during the delay are part of the
            // recognition.
            mCalendarRecognizeRunnable = new CalendarNCPlanner2019RecognizeRunnable(mContext, dot.noteId, dot.pageId, calendarStrokeList, this, isActionCalendar);
            mHandler.postDelayed(mCalendarRecognizeRunnable, 8000L);
        }
    }

    @Override
    public void inputStrokes(ArrayList<Stroke> strokeList){
        // strokeList must not be empty, because get(0) supplies the note and page ids. The null
        // listener means no one is told when this run finishes.
        CalendarNCPlanner2019RecognizeRunnable runnable = new CalendarNCPlanner2019RecognizeRunnable(mContext, strokeList.get(0).noteId, strokeList.get(0).pageId, strokeList, null, true);
        mHandler.post(runnable);
    }
}
