/*
 * Turns the handwriting in a calendar area into text and adds it as an event to Google Calendar or
 * Outlook, as the user's preferences choose. The constructor passes everything to
 * CalendarRecognizeRunnable, and this class only overrides analyzeCalendar. That method runs
 * recognition synchronously, takes the English text when there is some, reads a date out of the
 * calendar symbol and then hands the event to one of the calendar controllers.
 */
package kr.dravevel.neonote.service;

import android.content.Context;

import java.util.ArrayList;

import kr.dravevel.neonote.calendar.OutlookCalendarCtrl;
import kr.dravevel.neonote.calendar.QuickAddControl;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrResult;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.util.NLog;

public class CalendarFlyerRecognizeRunnable extends CalendarRecognizeRunnable {

    public CalendarFlyerRecognizeRunnable(Context context,
                                          int noteId, int pageId,
                                          ArrayList<Stroke> strokeList,
                                          CalendarRecognizeCompleteListener listener,
                                          boolean isActionCalendar){

        super(context, noteId, pageId, strokeList, listener, isActionCalendar);
    }

    @Override
    public void analyzeCalendar(String calendarSymbol, ArrayList<Stroke> calendarStrokeList, int noteId, int pageId){

        // If recognition throws, the exception is only printed, result stays null and no event is
        // added.
        HwrResult result = null;
        try{
            result = HwrCtrl.getInstance().analyzeCalendarSync(mContext, calendarStrokeList, noteId, pageId);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(result != null) {

            String calendarText = result.getResultPlainText();
            // Falls back to the plain text when the English result is null or empty.
            String calendarEngText = result.resultEngPlainText != null && result.resultEngPlainText.length() > 0 ? result.resultEngPlainText : calendarText;
            NLog.d("CalendarFlyerRecognizeRunnable analyzeCalendar start symbol=" + calendarSymbol + " end symbol=" + calendarSymbol + "calendarText=" + calendarText);

            // The symbol must be at least 11 characters long: a 3-character prefix, then year,
            // month and day digits. For example "ms_20190315" gives y "2019", m "03" and d "15". A
            // shorter symbol throws StringIndexOutOfBoundsException here, even when the branch
            // taken below does not use these values.
            String y = calendarSymbol.substring(3, 7);
            String m = calendarSymbol.substring(7, 9);
            String d = calendarSymbol.substring(9, 11);

            // Empty recognized text adds no event.
            if(calendarText.length() > 0){

                if(CommonUtils.isMoleskinePlannerFlyerOriginalType(noteId, pageId)){
                    // Google is checked first, so when both calendars are enabled only Google gets
                    // the event.
                    if(PrefHelper.getInstance(mContext).getUseGoogleCalendar()){
                        //구글
                        QuickAddControl.getInstance(mContext).calenderQuickAdd(calendarText, y, m, d, calendarEngText);
                    }else if(PrefHelper.getInstance(mContext).getUseOutlookCalendar()){
                        //아웃룩 이벤트 추가
                        OutlookCalendarCtrl.getInstance(mContext).outlookCalenderAdd(calendarText, y, m, d, calendarEngText);
                    }
                }else{
                    // For other note types the symbol without its 3-character prefix is passed as
                    // both arguments, and neither the parsed date nor the English text is used.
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
