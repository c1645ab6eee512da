/*
 * Collects pen strokes written on ms_ or ws_ planner date areas and hands them to
 * CalendarRecognizeRunnable, or to CalendarFlyerRecognizeRunnable for Moleskine flyer notes, which
 * do the recognition. inputDot looks for a date area, builds strokes into calendarStrokeList, and
 * arms an 8-second timer on pen-up that the next pen-down cancels. onRecognizeComplete resets the
 * list, the timer and the flag when a run reports back, and all runnables are posted to a
 * main-looper Handler.
 */
package kr.dravevel.neonote.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

public class CalendarProManager implements CalendarRecognizeRunnable.CalendarRecognizeCompleteListener
{

    public Handler mHandler;
    public Context mContext;

    public ArrayList<Stroke> calendarStrokeList = new ArrayList<>();
    private Stroke calendarStroke;
    private boolean isCalendarRecognizing = false;

    /**
     * Pending timer runnable; each arm removes the previous one from the queue first.
     */
    public CalendarRecognizeRunnable mCalendarRecognizeRunnable = null;

    @Override
    public void onRecognizeComplete()
    {
        // Called back by runnables built with this manager as listener; inputStrokes passes null,
        // so batch runs leave this state unchanged.
        calendarStrokeList.clear();
        mCalendarRecognizeRunnable = null;
        isCalendarRecognizing = false;
    }

    public CalendarProManager(Context context)
    {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());

    }

    // 스트로크 단위로 dot들 입력
    public void inputDot(Dot dot)
    {
        // The lookup runs at pen-down and on move dots until a date area is found, so a stroke
        // that starts outside one is collected from its first move dot inside it.
        if(DotType.isPenActionDown(dot.dotType) || (DotType.isPenActionMove(dot.dotType) && !isCalendarRecognizing))
        {
            Symbol[] symbols = null;
            // Resetting before each lookup means a pen-down outside any date area stops
            // collection.
            isCalendarRecognizing = false;

            // Kind 2 notes add the note offsets to reach symbol coordinates; other kinds use raw
            // dot coordinates.
            if(MetadataCtrl.getInstance().getKind(dot.noteId) == 2)
            {
                float left = MetadataCtrl.getInstance().getNoteOffsetLeft(dot.noteId);
                float top = MetadataCtrl.getInstance().getNoteOffsetTop(dot.noteId);
                symbols = MetadataCtrl.getInstance().findApplicableSymbols(dot.noteId, dot.pageId, dot.getX() + left, dot.getY() + top);
            }
            else
            {
                symbols = MetadataCtrl.getInstance().findApplicableSymbols(dot.noteId, dot.pageId, dot.getX(), dot.getY());
            }

            if(symbols != null && symbols.length > 0)
            {
                String startSymbol = symbols[0].getParam();
                if(startSymbol.startsWith("ms_") || startSymbol.startsWith("ws_"))
                {
                    isCalendarRecognizing = true;
                }
            }
        }

        if(isCalendarRecognizing)
        {
            makeCalendarRecognizeStroke(dot);

            updateCalendarRecognizeTimer(dot);
        }
    }

    public void inputStrokes(ArrayList<Stroke> calendarStrokeList)
    {
        CalendarRecognizeRunnable runnable;
        // The list must be non-empty; its first stroke decides the runnable type, the note and the
        // page.
        if(CommonUtils.isMoleskinePlannerFlyerType(calendarStrokeList.get(0).noteId))
        {
            runnable = new CalendarFlyerRecognizeRunnable(mContext, calendarStrokeList.get(0).noteId, calendarStrokeList.get(0).pageId, calendarStrokeList, null, true);
        }
        else
        {
            runnable = new CalendarRecognizeRunnable(mContext, calendarStrokeList.get(0).noteId, calendarStrokeList.get(0).pageId, calendarStrokeList, null, true);
        }
        mHandler.post(runnable);
    }


    ///////////////////////////////////////calendar planner hwr //////////////////////////////////////////////////////
    private void makeCalendarRecognizeStroke(Dot dot)
    {
        addDotCalendarStroke(dot);
    }



    private void addDotCalendarStroke(Dot dot)
    {

        // A pen-down always starts a fresh stroke; a stroke picked up mid-move starts with that
        // move dot.
        if(DotType.isPenActionDown(dot.dotType))
            calendarStroke = null;

        if(calendarStroke == null)
            calendarStroke = new Stroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId);

        calendarStroke.add(dot);

        // A stroke enters the list only at pen-up, so unfinished strokes are never recognized.
        if(DotType.isPenActionUp(dot.dotType))
        {
            synchronized(calendarStrokeList)
            {
                calendarStrokeList.add(calendarStroke);
                NLog.d("CalendarProManager makeCalendarRecognizeStroke add =" + calendarStrokeList.size());
            }
            calendarStroke = null;

        }
    }

    private void clearCalendarRecognizeTimer()
    {

        if(mCalendarRecognizeRunnable != null)
        {
            mHandler.removeCallbacks(mCalendarRecognizeRunnable);
            mCalendarRecognizeRunnable = null;
        }
    }

    public void setCalendarRecognizeTimer(Dot dot, boolean isImmediatly)
    {
        if(mCalendarRecognizeRunnable != null)
        {
            mHandler.removeCallbacks(mCalendarRecognizeRunnable);
        }

        // An immediate run gets a snapshot of the list, while the delayed run below receives the
        // live list itself rather than a copy.
        if(isImmediatly)
        {
            ArrayList<Stroke> tempList = new ArrayList<>(calendarStrokeList);
            Collections.copy(tempList, calendarStrokeList);

            if(CommonUtils.isMoleskinePlannerFlyerType(dot.noteId))
            {
                mCalendarRecognizeRunnable = new CalendarFlyerRecognizeRunnable(mContext, dot.noteId, dot.pageId, tempList, this, isImmediatly);
            }
            else
            {
                mCalendarRecognizeRunnable = new CalendarRecognizeRunnable(mContext, dot.noteId, dot.pageId, tempList, this, isImmediatly);
            }
            mHandler.post(mCalendarRecognizeRunnable);
        }
        else
        {
            if(CommonUtils.isMoleskinePlannerFlyerType(dot.noteId))
            {
                mCalendarRecognizeRunnable = new CalendarFlyerRecognizeRunnable(mContext, dot.noteId, dot.pageId, calendarStrokeList, this, isImmediatly);
            }
            else
            {
                mCalendarRecognizeRunnable = new CalendarRecognizeRunnable(mContext, dot.noteId, dot.pageId, calendarStrokeList, this, isImmediatly);
            }
            // Runs 8 seconds after this pen-up unless the next pen-down cancels it first.
            mHandler.postDelayed(mCalendarRecognizeRunnable, 8000);
        }

    }

    private void updateCalendarRecognizeTimer(Dot dot)
    {
        // Pen-down cancels and pen-up re-arms, so recognition waits for 8 seconds without a new
        // stroke.
        if(DotType.isPenActionDown(dot.dotType))
        {
            clearCalendarRecognizeTimer();
        }
        else if(DotType.isPenActionUp(dot.dotType))
        {
            setCalendarRecognizeTimer(dot,false);
        }
    }

    public void clear()
    {
    }

}
