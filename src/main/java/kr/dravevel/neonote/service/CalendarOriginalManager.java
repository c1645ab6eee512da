/*
 * Gathers pen dots written on planner date areas into strokes, runs handwriting recognition on
 * them, and adds the recognized text as an event on that date in Google or, failing that, Outlook
 * calendar, as set in preferences. inputDot checks the symbol under each pen-down, tracks the
 * current and previous date symbol, builds strokes in calendarStrokeList, and arms an 8-second
 * timer on pen-up that the next pen-down cancels. Moleskine and kind-3 notes are recognized on
 * timeout or when writing moves to another date. N planner notes are recognized only when the
 * matching chk_ button is tapped, and their timeout discards strokes. Every recognition runs on a
 * main-looper Handler.
 */
package kr.dravevel.neonote.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

import kr.dravevel.neonote.calendar.OutlookCalendarCtrl;
import kr.dravevel.neonote.calendar.QuickAddControl;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrResult;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

public class CalendarOriginalManager
{

    /**
     * Every runnable posted here runs on the main thread, where it reads and clears the same
     * fields that inputDot updates.
     */
    private Handler mHandler;
    private Context mContext;

    // for sync hwr
    private ArrayList<Stroke> calendarStrokeList = new ArrayList<>();
    /**
     * Stroke still being drawn; it is added to calendarStrokeList on pen-up and then reset to
     * null.
     */
    private Stroke calendarStroke;
    /**
     * Set only at pen-down, from whether the stroke starts on an ms_ or ws_ date area; the move
     * and up dots of that stroke follow it, and a timer run resets it to false.
     */
    private boolean isCalendarRecognizing = false;
    /**
     * Param of the date symbol being written on, or the chk_ symbol once an N planner upload check
     * starts; the previous value moves to prevCalendarSymbolPara. Example: writing on ws_160718
     * and then pressing chk_ws_160718 leaves "chk_ws_160718" here and "ws_160718" in
     * prevCalendarSymbolPara.
     */
    private String calendarSymbolPara = "";
    private String prevCalendarSymbolPara = "";

    /**
     * True from a pen-down on the chk_ button that matches the current date until a pen-up decides
     * whether to upload, or the next pen-down resets it.
     */
    private boolean isPlannerScheduleUploadCheckStart = false;
    /**
     * The only timer runnable kept; each arm removes the previous one from the queue first.
     */
    private CalendarRecognizeRunnable mCalendarRecognizeRunnable = null;


    public CalendarOriginalManager(Context context)
    {
        this.mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    // 스트로크 단위로 dot들 입력
    public void inputDot(Dot dot, boolean isChange)
    {
        boolean isSymbolChange = false;

        // Symbols are looked up only at pen-down, so each stroke belongs to the area where it
        // starts, and both flags are reset for every new stroke.
        if(DotType.isPenActionDown(dot.dotType))
        {
            // 펜 다운시 해당 위치의 심볼 확인
            Symbol[] symbols = null;
            // For kind 2 notes the note offsets are added, so the dot is in the coordinate space
            // the symbols are defined in; other kinds use the raw dot coordinates.
            if(MetadataCtrl.getInstance().getKind(dot.noteId) == 2)
            {
                float left = MetadataCtrl.getInstance().getNoteOffsetLeft(dot.noteId);
                float top = MetadataCtrl.getInstance().getNoteOffsetTop(dot.noteId);
                symbols = MetadataCtrl.getInstance().findApplicableSymbols(dot.noteId, dot.pageId, dot.getX() + left,
                        dot.getY() + top);
            }
            else
            {
                symbols = MetadataCtrl.getInstance().findApplicableSymbols(dot.noteId, dot.pageId, dot.getX(),
                        dot.getY());
            }

            isCalendarRecognizing = false;
            isPlannerScheduleUploadCheckStart = false;

            if(symbols != null && symbols.length > 0)
            {
                // The chk_ button test reads the last symbol, and the date-area test reads the
                // first.
                String startSymbol = symbols[0].getParam();
                String endSymbol = symbols[symbols.length - 1].getParam();

                // planner 일정 버튼
                if(endSymbol.startsWith("chk_"))
                {
                    // Only the upload button of the date currently being written on starts a
                    // check. For example, with calendarSymbolPara "ws_160718", "chk_ws_160718"
                    // matches, while the chk_ of any other date is ignored.
                    if(endSymbol.replace("chk_", "").equals(calendarSymbolPara))
                    {
                        prevCalendarSymbolPara = calendarSymbolPara;
                        calendarSymbolPara = endSymbol;
                        isPlannerScheduleUploadCheckStart = true;
                        isSymbolChange = true;
                    }
                }
                else if (startSymbol.startsWith("ms_") || startSymbol.startsWith("ws_"))
                {
                    // Touching the same date again keeps isSymbolChange false, so strokes keep
                    // collecting; a new date stores the old one in prevCalendarSymbolPara for the
                    // recognition that follows.
                    if (!startSymbol.equals(calendarSymbolPara))
                    {
                        prevCalendarSymbolPara = calendarSymbolPara;
                        calendarSymbolPara = startSymbol;
                        isSymbolChange = true;
                    }

                    isCalendarRecognizing = true;
                }
            }
        }

        // Moleskine and kind-3 notes: a new date, or isChange from the caller, recognizes the
        // strokes collected for the previous date at once, and each pen-up re-arms the 8-second
        // timer.
        if(CommonUtils.isMoleskinePlannerType(dot.noteId) || MetadataCtrl.getInstance().getKind(dot.noteId) == 3)
        {
            if(isCalendarRecognizing)
            {
                makeCalendarRecognizeStroke(dot, isChange || isSymbolChange);
                updateCalendarRecognizeTimer(dot, calendarSymbolPara);
            }
        }
        else if(CommonUtils.isNPlannerType(dot.noteId))
        {
            NLog.d("N_Planner isPlannerScheduleUploadCheckStart" + isPlannerScheduleUploadCheckStart + ",isCalendarRecognizing=" + isCalendarRecognizing);

            // While an upload check runs, no dots are collected; only the pen-up matters.
            if(isPlannerScheduleUploadCheckStart)
            {
                // 업로드 버튼 눌렀을때
                if(DotType.isPenActionUp(dot.dotType))
                {
                    Symbol[] symbols = MetadataCtrl.getInstance().findApplicableSymbols(dot.noteId, dot.pageId,
                            dot.getX(), dot.getY());

                    if(symbols != null && symbols.length > 0)
                    {
                        String endSymbol = symbols[symbols.length - 1].getParam();

                        // Upload happens only if the pen lifts over the same chk_ symbol it went
                        // down on. The strokes are recognized at once against
                        // prevCalendarSymbolPara, the date area they were written on.
                        if(endSymbol.equals(calendarSymbolPara))
                        {
                            NLog.d("N_Planner upload calendarSymbolPara" +  calendarSymbolPara + ",prevCalendarSymbolPara=" + prevCalendarSymbolPara);
                            setCalendarRecognizeTimer(dot,prevCalendarSymbolPara, true);
                        }
                    }
                    else
                    {
                        // Lifting outside every symbol cancels the check; lifting over a different
                        // symbol leaves the flag set until the next pen-down clears it.
                        isPlannerScheduleUploadCheckStart = false;
                    }
                }
            }
            else if(isCalendarRecognizing)
            {
                // On N planner a new date or isChange drops the strokes collected so far without
                // recognizing them.
                if(isChange || isSymbolChange)
                {
                    calendarStroke = null;
                    calendarStrokeList.clear();
                    NLog.d("N_Planner CalendarRecognizeStroke clear");
                }

                addDotCalendarStroke(dot);
                // On N planner this timer only discards the strokes when it fires, because it is
                // not immediate.
                updateCalendarRecognizeTimer(dot, calendarSymbolPara);
            }
        }
    }

    //한번의 업로드로 스트로크 결과가 전달될때
    public void inputStrokes(ArrayList<Stroke> calendarStrokeList, String symbolPara)
    {
        // The list must hold at least one stroke, since note and page are taken from its first
        // entry; the batch runs without touching the live-pen fields.
        CalendarRecognizeStrokesRunnable runnable = new CalendarRecognizeStrokesRunnable(calendarStrokeList.get(0).noteId, calendarStrokeList.get(0).pageId, symbolPara, calendarStrokeList);
        mHandler.post(runnable);
    }




    /**
     * Recognizes one complete stroke batch against a single symbol param, independently of the
     * timer and of the collected live strokes.
     */
    private class CalendarRecognizeStrokesRunnable implements Runnable
    {
        private ArrayList<Stroke> strokeArrayList;
        private int noteId;
        private int pageNumber;
        private String calendarSymbolPara = "";

        public CalendarRecognizeStrokesRunnable(int noteId, int pageNumber, String calendarSymbolPara, ArrayList<Stroke> calendarStrokeList)
        {
            ArrayList<Stroke> strokes = new ArrayList<>();
            for(Stroke stroke : calendarStrokeList)
            {
                // Strokes of type 2 are left out; the rest keep their order in a new list.
                if(stroke.type == 2)
                    continue;
                else
                    strokes.add(stroke);
            }
            this.calendarSymbolPara = calendarSymbolPara;
            this.noteId = noteId;
            this.pageNumber = pageNumber;
            this.strokeArrayList = strokes;
        }

        @Override
        public void run()
        {
            if(MetadataCtrl.getInstance().getKind(noteId) ==3 || CommonUtils.isMoleskinePlannerType(noteId) || CommonUtils.isNPlannerType(noteId))
            {
                ArrayList<Stroke> tempList = strokeArrayList;
                NLog.d("strokeArrayList=" + strokeArrayList.size());

                HwrResult hwrResult = null;
                try
                {
                    // A recognition exception is logged and leaves hwrResult null, so no event is
                    // added.
                    hwrResult = HwrCtrl.getInstance().analyzeCalendarSync(mContext, tempList, noteId, pageNumber);
                } catch(Exception e)
                {
                    e.printStackTrace();
                }

                if(hwrResult != null)
                {
                    String calendarText = hwrResult.getResultPlainText();
                    String calendarEngText = calendarText;
                    // The English text falls back to the plain text when the recognizer returns
                    // none.
                    if(hwrResult.resultEngPlainText != null && hwrResult.resultEngPlainText.length() > 0)
                    {
                        calendarEngText = hwrResult.resultEngPlainText;
                    }

                    NLog.d("calendarText=" + calendarText + "calendarSymbolPara=" + calendarSymbolPara + "engText=" + calendarEngText);

                    // Nothing is added when the recognized text or the symbol param is empty.
                    if(calendarText.length() > 0 && calendarSymbolPara.length() > 0)
                    {
                        // "ms_p_" and "ms_n_" are removed before "ms_"; in the other order
                        // "ms_p_20160718" would become "p_20160718" and the date digits would be
                        // misread.
                        calendarSymbolPara = calendarSymbolPara.replace("ms_p_", "");
                        calendarSymbolPara = calendarSymbolPara.replace("ms_n_", "");
                        calendarSymbolPara = calendarSymbolPara.replace("ms_", "");
                        calendarSymbolPara = calendarSymbolPara.replace("ws_", "");
                        String year, month, day;
                        // Six digits are read as yyMMdd, anything else by its first eight as
                        // yyyyMMdd: "160718" gives 2016, 07, 18, and "20160718" gives the same
                        // date.
                        if(calendarSymbolPara.length() == 6) //ws_160718
                        {
                            year = "20" + calendarSymbolPara.substring(0, 2);
                            month = calendarSymbolPara.substring(2, 4);
                            day = calendarSymbolPara.substring(4, 6);
                        }
                        else
                        {
                            year = calendarSymbolPara.substring(0, 4);
                            month = calendarSymbolPara.substring(4, 6);
                            day = calendarSymbolPara.substring(6, 8);
                        }

                        // Google Calendar wins when both preferences are on; with neither on, the
                        // text is recognized but nothing is added.
                        if(PrefHelper.getInstance(mContext).getUseGoogleCalendar())
                        {
                            QuickAddControl.getInstance(mContext).calenderQuickAdd(calendarText, year, month, day, calendarEngText);
                        }
                        else if(PrefHelper.getInstance(mContext).getUseOutlookCalendar())
                        {
                            OutlookCalendarCtrl.getInstance(mContext).outlookCalenderAdd(calendarText, year, month, day, calendarEngText);
                        }
                    }
                }

                // Clears only this run's own list; the manager's collected strokes, timer and
                // recognizing flag belong to the live pen input.
                strokeArrayList.clear();
            }
        }
    }



    ///////////////////////////////////////calendar planner hwr //////////////////////////////////////////////////////
    private void makeCalendarRecognizeStroke(Dot dot, boolean isChange)
    {
        // When the date changed and strokes exist, they are recognized for the previous date
        // before this dot starts a new collection.
        if(isChange && calendarStrokeList.size() > 0)
        {
            // A copy is needed because calendarStrokeList is cleared below before the posted
            // runnable runs; the runnable works only on the copy.
            ArrayList<Stroke> tempList = new ArrayList<>(calendarStrokeList);
            Collections.copy(tempList, calendarStrokeList);

            NLog.d("makeCalendarRecognizeStroke calendarStrokeList=" + calendarStrokeList.size());
            // The date comes from prevCalendarSymbolPara, the area the collected strokes were
            // written on, with the prefixes stripped in the same order as elsewhere.
            final String symbolPara = prevCalendarSymbolPara.replace("ms_p_", "").
                    replace("ms_n_", "").
                    replace("ms_", "").
                    replace("ws_", "");
            // This runnable is not kept in mCalendarRecognizeRunnable, so a pen-down or a new
            // timer never cancels it.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    NLog.d("makeCalendarRecognizeStroke isChange Run");

                    HwrResult hwrResult = null;
                    try
                    {
                        hwrResult = HwrCtrl.getInstance().analyzeCalendarSync(mContext, tempList, dot.noteId, dot.pageId);
                    } catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    if(hwrResult != null)
                    {
                        String calendarText = hwrResult.getResultPlainText();
                        String calendarEngText = calendarText;
                        if(hwrResult.resultEngPlainText != null && hwrResult.resultEngPlainText.length() > 0)
                        {
                            calendarEngText = hwrResult.resultEngPlainText;
                        }

                        NLog.d("calendarText=" + calendarText + "symbolPara=" + symbolPara + "engText=" + calendarEngText);

                        if(calendarText.length() > 0 && symbolPara.length() > 0)
                        {
                            String year, month, day;
                            if(symbolPara.length() == 6) //ws_160718
                            {
                                year = "20" + symbolPara.substring(0, 2);
                                month = symbolPara.substring(2, 4);
                                day = symbolPara.substring(4, 6);
                            }
                            else
                            {
                                year = symbolPara.substring(0, 4);
                                month = symbolPara.substring(4, 6);
                                day = symbolPara.substring(6, 8);
                            }

                            String summary = calendarText + " " + year + "/" + month + "/" + day;

                            if(PrefHelper.getInstance(mContext).getUseGoogleCalendar())
                            {
                                QuickAddControl.getInstance(mContext).calenderQuickAdd(calendarText, year, month, day, calendarEngText);
                            }
                            else if(PrefHelper.getInstance(mContext).getUseOutlookCalendar())
                            {
                                OutlookCalendarCtrl.getInstance(mContext).outlookCalenderAdd(calendarText, year, month, day, calendarEngText);
                            }
                        }
                    }
                }
            });

            // Clearing starts the new date's collection; the current dot is then added below in
            // every case.
            calendarStroke = null;
            calendarStrokeList.clear();
            NLog.d("makeCalendarRecognizeStroke clear");
        }

        addDotCalendarStroke(dot);
    }

    private void addDotCalendarStroke(Dot dot)
    {

        // A pen-down always starts a new stroke and drops any unfinished one.
        if(DotType.isPenActionDown(dot.dotType))
            calendarStroke = null;

        if(calendarStroke == null)
            calendarStroke = new Stroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId);

        calendarStroke.add(dot);

        // A stroke joins the list only at pen-up, so a stroke still being drawn is never part of a
        // snapshot taken for recognition.
        if(DotType.isPenActionUp(dot.dotType))
        {
            synchronized(calendarStrokeList)
            {
                calendarStrokeList.add(calendarStroke);
                NLog.d("makeCalendarRecognizeStroke add =" + calendarStrokeList.size());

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

    /**
     * Replaces any pending timer. Immediate runs are posted at once; others wait 8000 ms, so a
     * pen-up at time t runs at t+8s unless a pen-down before then cancels it.
     */
    private void setCalendarRecognizeTimer(Dot dot,String calendarSymbolPara, boolean isImmediatly)
    {
        if(mCalendarRecognizeRunnable != null)
        {
            mHandler.removeCallbacks(mCalendarRecognizeRunnable);
        }

        {
            mCalendarRecognizeRunnable = new CalendarRecognizeRunnable(dot.noteId, dot.pageId,calendarSymbolPara, isImmediatly);

            if(isImmediatly)
                mHandler.post(mCalendarRecognizeRunnable);
            else
                mHandler.postDelayed(mCalendarRecognizeRunnable, 8000);
        }
    }

    private void updateCalendarRecognizeTimer(Dot dot, String calendarSymbolPara)
    {
        // Move dots leave the timer alone, so recognition fires 8 seconds after the last stroke
        // ends.
        if(DotType.isPenActionDown(dot.dotType))
        {
            clearCalendarRecognizeTimer();
        }
        else if(DotType.isPenActionUp(dot.dotType))
        {
            setCalendarRecognizeTimer(dot,calendarSymbolPara, false);
        }
    }

    public void clear()
    {
    }


    /**
     * Timer and upload runnable; it reads the manager's live stroke list and resets the manager's
     * state when it finishes.
     */
    private class CalendarRecognizeRunnable implements Runnable
    {
        private String calendarSymbolPara = "";
        private int noteId;
        private int pageNumber;
        private boolean immediately;

        public CalendarRecognizeRunnable(int noteId, int pageNumber, String calendarSymbolPara, boolean isImmediatly)
        {
            this.calendarSymbolPara = calendarSymbolPara;
            this.noteId = noteId;
            this.pageNumber = pageNumber;
            this.immediately = isImmediatly;
        }

        @Override
        public void run()
        {
            // An N planner timeout that is not an upload drops the collected strokes without
            // recognition and resets the state.
            if(CommonUtils.isNPlannerType(noteId) && !immediately)
            {
                calendarStrokeList.clear();
                mCalendarRecognizeRunnable = null;
                isCalendarRecognizing = false;
            }
            else if(MetadataCtrl.getInstance().getKind(noteId) ==3 || CommonUtils.isMoleskinePlannerType(noteId) || CommonUtils.isNPlannerType(noteId) && immediately)
            {
                // Recognition works on a snapshot of the collected strokes.
                ArrayList<Stroke> tempList = new ArrayList<>(calendarStrokeList);
                Collections.copy(tempList, calendarStrokeList);

                NLog.d("calendarStrokeList=" + calendarStrokeList.size());

                HwrResult hwrResult = null;
                try
                {
                    hwrResult = HwrCtrl.getInstance().analyzeCalendarSync(mContext, tempList, noteId, pageNumber);
                } catch(Exception e)
                {
                    e.printStackTrace();
                }

                if(hwrResult != null)
                {
                    String calendarText = hwrResult.getResultPlainText();
                    String calendarEngText = calendarText;
                    if(hwrResult.resultEngPlainText != null && hwrResult.resultEngPlainText.length() > 0)
                    {
                        calendarEngText = hwrResult.resultEngPlainText;
                    }

                    NLog.d("calendarText=" + calendarText + "calendarSymbolPara=" + calendarSymbolPara + "engText=" + calendarEngText);

                    if(calendarText.length() > 0 && calendarSymbolPara.length() > 0)
                    {
                        calendarSymbolPara = calendarSymbolPara.replace("ms_p_", "");
                        calendarSymbolPara = calendarSymbolPara.replace("ms_n_", "");
                        calendarSymbolPara = calendarSymbolPara.replace("ms_", "");
                        calendarSymbolPara = calendarSymbolPara.replace("ws_", "");
                        String year, month, day;
                        if(calendarSymbolPara.length() == 6) //ws_160718
                        {
                            year = "20" + calendarSymbolPara.substring(0, 2);
                            month = calendarSymbolPara.substring(2, 4);
                            day = calendarSymbolPara.substring(4, 6);
                        }
                        else
                        {
                            year = calendarSymbolPara.substring(0, 4);
                            month = calendarSymbolPara.substring(4, 6);
                            day = calendarSymbolPara.substring(6, 8);
                        }

                        String summary = calendarText + " " + year + "/" + month + "/" + day;

                        if(PrefHelper.getInstance(mContext).getUseGoogleCalendar())
                        {
                            QuickAddControl.getInstance(mContext).calenderQuickAdd(calendarText, year, month, day, calendarEngText);
                        }
                        else if(PrefHelper.getInstance(mContext).getUseOutlookCalendar())
                        {
                            OutlookCalendarCtrl.getInstance(mContext).outlookCalenderAdd(calendarText, year, month, day, calendarEngText);
                        }
                    }
                }

                // The strokes, timer reference and flag are reset whether or not an event was
                // added, so the next pen-down starts a new session.
                calendarStrokeList.clear();
                mCalendarRecognizeRunnable = null;
                isCalendarRecognizing = false;
            }
        }
    }
}
