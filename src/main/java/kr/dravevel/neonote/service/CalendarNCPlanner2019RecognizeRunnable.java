/*
 * Recognizes the handwriting in a calendar area of the 2019 planner and adds it as an event to
 * Google Calendar or Outlook. It works like the flyer runnable, with two differences. The
 * constructor replaces the inherited START_TIME and LAST_TIME with this planner's own values.
 * Also, analyzeCalendar picks how to pass the date by the symbol's "ms_" prefix rather than by the
 * note type.
 */
package kr.dravevel.neonote.service;

import android.content.Context;

import java.util.ArrayList;

import kr.dravevel.neonote.calendar.OutlookCalendarCtrl;
import kr.dravevel.neonote.calendar.QuickAddControl;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrResult;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.util.NLog;

public class CalendarNCPlanner2019RecognizeRunnable extends CalendarRecognizeRunnable {

    private final int START_TIME_NCPLANNER_2019 = 8;
    private final int LAST_TIME_NCPLANNER_2019 = 19;

    public CalendarNCPlanner2019RecognizeRunnable(Context context,
                                                  int noteId, int pageId,
                                                  ArrayList<Stroke> strokeList,
                                                  CalendarRecognizeCompleteListener listener,
                                                  boolean isActionCalendar){

        super(context, noteId, pageId, strokeList, listener, isActionCalendar);

        // These are set after super() returns, so they take effect only for code that reads the
        // fields after construction.
        START_TIME = START_TIME_NCPLANNER_2019;
        LAST_TIME = LAST_TIME_NCPLANNER_2019;
    }

    @Override
    public void analyzeCalendar(String calendarSymbol, ArrayList<Stroke> calendarStrokeList, int noteId, int pageId){

        HwrResult result = null;
        try{
            // An exception here is only printed. The null result then skips the rest of the
            // method, so no event is added.
            result = HwrCtrl.getInstance().analyzeCalendarSync(mContext, calendarStrokeList, noteId, pageId);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(result != null) {

            String calendarText = result.getResultPlainText();
            // The English text is used when it is non-empty; otherwise the plain recognized text
            // is used.
            String calendarEngText = result.resultEngPlainText != null && result.resultEngPlainText.length() > 0 ? result.resultEngPlainText : calendarText;
            NLog.d("CalendarNCPlanner2019RecognizeRunnable analyzeCalendar start symbol=" + calendarSymbol + " end symbol=" + calendarSymbol + "calendarText=" + calendarText);

            // The symbol needs at least 11 characters, or these calls throw. For example
            // "ms_20190315" gives y "2019", m "03" and d "15".
            String y = calendarSymbol.substring(3, 7);
            String m = calendarSymbol.substring(7, 9);
            String d = calendarSymbol.substring(9, 11);

            if(calendarText.length() > 0){
                //구글캘린더, 아웃룩달력추가
                if(calendarSymbol.startsWith("ms_")){
                    if(PrefHelper.getInstance(mContext).getUseGoogleCalendar()){
                        //구글
                        QuickAddControl.getInstance(mContext).calenderQuickAdd(calendarText, y, m, d, calendarEngText);
                    }else if(PrefHelper.getInstance(mContext).getUseOutlookCalendar()){
                        //아웃룩 이벤트 추가
                        OutlookCalendarCtrl.getInstance(mContext).outlookCalenderAdd(calendarText, y, m, d, calendarEngText);
                    }
                }
                else{
                    // Other symbols pass the whole text after the 3-character prefix as both
                    // arguments, and the parsed date is not used.
                    if (PrefHelper.getInstance(mContext).getUseGoogleCalendar()) {
                        //구글
                        QuickAddControl.getInstance(mContext).calenderQuickAdd(calendarText, calendarSymbol.substring(3, calendarSymbol.length()), calendarSymbol.substring(3, calendarSymbol.length()));
                    } else if (PrefHelper.getInstance(mContext).getUseOutlookCalendar()) {
                        //아웃룩 이벤트 추가
                        OutlookCalendarCtrl.getInstance(mContext).outlookCalenderAdd(calendarText, calendarSymbol.substring(3, calendarSymbol.length()), calendarSymbol.substring(3, calendarSymbol.length()));
                    }
                }
            }
        }
    }
}
