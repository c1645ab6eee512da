/*
 * Recognizes handwritten calendar entries on a planner page and sends the recognized text to
 * Google or Outlook Calendar. The constructor filters the strokes and reads the note's coordinate
 * offsets. run() asks the handwriting engine which strokes are shapes. It groups runs of
 * consecutive shape strokes whose date/time symbols are adjacent into ShapeSymbolData, using
 * findNearSymbolList and compareNearSymbolList. It then hands each group the plain strokes whose
 * start point lies in one of its symbols, and recognizes each group as a date range. Unclaimed
 * strokes go through normalStrokeCalendar, which groups them per symbol, and the listener is
 * called once at the end.
 */
package kr.dravevel.neonote.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import kr.dravevel.neonote.calendar.OutlookCalendarCtrl;
import kr.dravevel.neonote.calendar.QuickAddControl;
import kr.dravevel.neonote.hwr.HwrCtrl;
import kr.dravevel.neonote.hwr.HwrResult;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

/**
 * A Runnable so recognition can run off the caller's thread. Each instance processes one batch of
 * strokes once.
 */
public class CalendarRecognizeRunnable implements Runnable{

    public Context mContext;
    /**
     * START_TIME and LAST_TIME are the first and last hour of a weekly planner day (7 and 20).
     * compareNearSymbolList uses them to link the last slot of one day to the first slot of the
     * next.
     */
    public int START_TIME;
    public int LAST_TIME;
    private final int START_TIME_MOLESKINE_2019 = 7;
    private final int LAST_TIME_MOLESKINE_2019 = 20;
    private int noteId, pageNumber;
    private ArrayList<ShapeSymbolData> shapeSymbolList = new ArrayList<ShapeSymbolData>();
    private ArrayList<Stroke> strokeList = null;
    private ArrayList<Stroke> linkStrokeList = null;
    /**
     * Decides where the constructor keeps the strokes: strokeList directly when true, or
     * linkStrokeList, which run() snapshots and empties, when false.
     */
    private boolean immediately = false;
    private CalendarRecognizeCompleteListener listener;
    private int kind;

    /**
     * Added to each stroke's start point before symbol lookup. They stay 0 unless the note kind is
     * 2.
     */
    float offsetLeft = 0, offsetTop = 0;

    public CalendarRecognizeRunnable(Context mContext, int noteId, int pageNumber, ArrayList<Stroke> linkStrokeList, CalendarRecognizeCompleteListener listener, boolean immediately) {

        // Strokes with type 2 are excluded from recognition. The result is a new list, so the
        // caller's list is not altered here.
        ArrayList<Stroke> strokes = new ArrayList<Stroke>();
        for(Stroke stroke : linkStrokeList) {
            if(stroke.type != 2) {
                strokes.add(stroke);
            }
        }

        this.START_TIME = 7;
        this.LAST_TIME = 20;

        this.mContext = mContext;
        this.noteId = noteId;
        this.pageNumber = pageNumber;
        this.shapeSymbolList.clear();
        this.listener = listener;
        this.immediately = immediately;

        if(immediately) {
            this.strokeList = strokes;
        } else {
            this.linkStrokeList = strokes;
        }
        // The kind is read once here and decides below whether symbol lookups are shifted by the
        // note offsets.
        this.kind = MetadataCtrl.getInstance().getKind(noteId);
        this.offsetLeft = 0;
        this.offsetTop = 0;
        if(this.kind == 2) {
            this.offsetLeft = MetadataCtrl.getInstance().getNoteOffsetLeft(noteId);
            this.offsetTop = MetadataCtrl.getInstance().getNoteOffsetTop(noteId);
        }
    }

    @Override
    public void run() {

        // The snapshot is taken at run time, so strokes added to linkStrokeList before the thread
        // starts are included. Clearing linkStrokeList afterwards leaves it empty for reuse.
        if(!this.immediately) {
            this.strokeList = new ArrayList<>(this.linkStrokeList);
            Collections.copy(this.strokeList, linkStrokeList);

            this.linkStrokeList.clear();
        }

        NLog.d("CalendarProManager strokeList=" + strokeList.size());

        ArrayList<Stroke> shapeStrokeList = new ArrayList<Stroke>();
        ArrayList<Stroke> noShapeStrokeList = new ArrayList<Stroke>();
        ArrayList<String> noShapeSymbolList = new ArrayList<String>();

        // On this page type shape detection is skipped entirely. Every stroke is assigned to
        // symbols one by one in normalStrokeCalendar.
        if(CommonUtils.isMoleskinePlannerFlyerOriginalType(noteId, pageNumber)) {
            noShapeStrokeList = strokeList;
        } else {
            try {
                // The loop below walks the strokes and this index list together with
                // shapeIndexCount. It therefore relies on the indices coming back in ascending
                // order.
                ArrayList<Integer> shapeIndexList = HwrCtrl.getInstance().findShape(mContext, strokeList, noteId, pageNumber);

                if(shapeIndexList.size() > 0) {
                    int shapeIndexCount = 0;
                    // Starting at -2 makes the first index++ give -1, so the first shape always
                    // opens a new group. After each shape index is set to i, so index == i on the
                    // next shape only if it directly follows. Example: shapes at 3, 4 and 7 give 3
                    // opening a group, 4 possibly merging, and 7 opening a new group.
                    int index = -2;
                    for(int i = 0; i < strokeList.size(); i++) {
                        if(shapeIndexCount < shapeIndexList.size() && i == shapeIndexList.get(shapeIndexCount)) {
                            // Returns null when the date symbols under the stroke are not
                            // consecutive. A null here never merges into a non-empty group and
                            // starts an empty one.
                            ArrayList<String> symbolList = findNearSymbolList(strokeList.get(i));

                            index++;
                            if(index == i && compareNearSymbolList(noShapeSymbolList, symbolList)) {
                                if(symbolList != null) {
                                    for(String symbol : symbolList) {
                                        if(!noShapeSymbolList.contains(symbol)) {
                                            noShapeSymbolList.add(symbol);
                                        }
                                    }
                                }
                            } else {
                                // Closing a group stores a sorted copy of its symbols. The working
                                // list is then cleared and reused for the group this stroke
                                // starts.
                                if(noShapeSymbolList.size() != 0) {
                                    Collections.sort(noShapeSymbolList);
                                    ShapeSymbolData shapeSymbolData = new ShapeSymbolData();
                                    shapeSymbolData.symbolList = new ArrayList<>(noShapeSymbolList);
                                    Collections.copy(shapeSymbolData.symbolList, noShapeSymbolList);
                                    shapeSymbolList.add(shapeSymbolData);

                                    noShapeSymbolList.clear();
                                }

                                if(symbolList != null) {
                                    noShapeSymbolList.addAll(symbolList);
                                }
                            }

                            shapeStrokeList.add(strokeList.get(i));
                            shapeIndexCount++;

                            index = i;
                        } else {
                            noShapeStrokeList.add(strokeList.get(i));
                        }
                    }

                    // The last open group is never closed inside the loop, so it is saved here.
                    if(noShapeSymbolList.size() != 0) {
                        Collections.sort(noShapeSymbolList);
                        ShapeSymbolData shapeSymbolData = new ShapeSymbolData();
                        shapeSymbolData.symbolList = new ArrayList<>(noShapeSymbolList);
                        Collections.copy(shapeSymbolData.symbolList, noShapeSymbolList);
                        shapeSymbolList.add(shapeSymbolData);

                        noShapeSymbolList.clear();
                    }
                } else {
                    noShapeStrokeList = strokeList;
                }

                NLog.d("CalendarProManager Shape size=" + shapeIndexList.size());
                for(int idx : shapeIndexList) {
                    NLog.d("CalendarProManager Shape index=" + idx);
                }
            } catch (Exception e) {
                e.printStackTrace();
                shapeSymbolList.clear();
                noShapeStrokeList = strokeList;
            }
        }
        //1. 쉐이프 없는 경우는 그냥 일반 분석
        if(shapeSymbolList.size() == 0) {
            normalStrokeCalendar(noShapeStrokeList);
        } else {
            //2. 쉐이프 있는 경우 해당 위치 스트로크를 찾아서 빼줌
            for (int i = 0; i < shapeSymbolList.size(); i++) {
                NLog.d("shapeSymbolList ========== " + i);
                ShapeSymbolData shapeSymbolData = shapeSymbolList.get(i);
                // Each plain stroke is claimed by the first group whose symbol list holds the
                // param of the last symbol at its first dot. It is removed so later groups and
                // normalStrokeCalendar do not see it again. j-- keeps the stroke that shifts into
                // slot j from being skipped.
                for (int j = 0; j < noShapeStrokeList.size(); j++) {
                    Stroke stroke = noShapeStrokeList.get(j);
                    //findApplicableSymbol이 있는지 체크. 노트패드 스트로크도 들어올 수 있기 때문에..
                    Symbol []arrSymbol = MetadataCtrl.getInstance().findApplicableSymbols(stroke.noteId,stroke.pageId,
                            stroke.get(0).x + this.offsetLeft, stroke.get(0).y + this.offsetTop);
                    if(arrSymbol != null) {
                        if (shapeSymbolData.symbolList.contains(arrSymbol[arrSymbol.length - 1].getParam())) {
                            shapeSymbolData.textList.add(stroke);
                            noShapeStrokeList.remove(j);
                            j--;
                        }
                    }
                }
            }

            for (int i = 0; i < shapeSymbolList.size(); i++) {
                NLog.d("shapeSymbolList === " + i + " stroke size:" + shapeSymbolList.get(i).textList.size());
                // Groups that received no handwriting are skipped. The symbols have the same
                // 3-character prefix and fixed-width digits, so the sorted first and last entries
                // are the earliest and latest slot and become the start and end of the entry.
                if (shapeSymbolList.get(i).textList.size() > 0 && shapeSymbolList.get(i).symbolList.size() > 0) {
                    analyzeCalendar(shapeSymbolList.get(i).symbolList.get(0), shapeSymbolList.get(i).symbolList.get(shapeSymbolList.get(i).symbolList.size() - 1), shapeSymbolList.get(i).textList, noteId, pageNumber);
                }
            }
            // Strokes claimed by no group are still recognized, grouped by their own symbol.
            if (noShapeStrokeList.size() > 0) {
                normalStrokeCalendar(noShapeStrokeList);
            }
        }
        // In immediate mode this empties the list built by the constructor.
        strokeList.clear();

        // Called whether or not any calendar entry was added.
        if(this.listener != null) {
            this.listener.onRecognizeComplete();
        }
    }

    /**
     * A single symbol is both the start and the end of the entry.
     */
    public void analyzeCalendar(String symbolName, ArrayList<Stroke> strokeList , int noteId,int pageNumber) {
        analyzeCalendar(symbolName, symbolName, strokeList, noteId, pageNumber);
    }

    private void analyzeCalendar(String symbolStartName, String symbolEndName, ArrayList<Stroke> strokeList, int noteId,int pageNumber) {
        HwrResult result = null;

        try {
            // Recognition is synchronous. If it throws, result stays null and nothing is added.
            result = HwrCtrl.getInstance().analyzeCalendarSync(mContext, strokeList, noteId, pageNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(result != null){
            String calendarText = result.getResultPlainText();
            if(result.resultEngPlainText != null && result.resultEngPlainText.length() > 0) {
                String engCalendarText = result.resultEngPlainText;
            }
            NLog.d("CalendarProManager analyzeCalendar start symbol=" + symbolStartName + " end symbol=" + symbolEndName + "calendarText=" + calendarText);

            // Empty text adds nothing. The Google setting takes precedence over Outlook, and with
            // neither set nothing is sent. substring(3) drops the type prefix, so "ws_2019031509"
            // becomes "2019031509". Symbol names must therefore be at least 3 characters long.
            if(calendarText.length() > 0) {
                if(PrefHelper.getInstance(mContext).getUseGoogleCalendar()) {
                    QuickAddControl.getInstance(mContext).calenderQuickAdd(calendarText, symbolStartName.substring(3, symbolStartName.length()), symbolEndName.substring(3, symbolEndName.length()));
                } else if(PrefHelper.getInstance(mContext).getUseOutlookCalendar()) {
                    OutlookCalendarCtrl.getInstance(mContext).outlookCalenderAdd(calendarText, symbolStartName.substring(3, symbolStartName.length()), symbolEndName.substring(3, symbolEndName.length()));
                }
            }
        }
    }

    /**
     * Groups strokes by the param of the last symbol at each stroke's first dot, and drops strokes
     * with no symbol. Each group is recognized as one entry. HashMap iteration gives no fixed
     * order, so the order of calendar entries is not defined.
     */
    public void normalStrokeCalendar(ArrayList<Stroke> noShapeStrokeList) {
        HashMap<String, ArrayList<Stroke>> symbolStrokeList = new HashMap<String, ArrayList<Stroke>>();
        for (Stroke stroke : noShapeStrokeList) {
            Symbol[] arrSymbol = MetadataCtrl.getInstance().findApplicableSymbols(stroke.noteId, stroke.pageId, stroke.get(0).x + this.offsetLeft, stroke.get(0).y + this.offsetTop);
            if(arrSymbol == null) continue;
            if (symbolStrokeList.containsKey(arrSymbol[arrSymbol.length - 1].getParam())) {
                ArrayList<Stroke> strokeData = symbolStrokeList.get(arrSymbol[arrSymbol.length - 1].getParam());
                strokeData.add(stroke);
            } else {
                ArrayList<Stroke> strokeData = new ArrayList<Stroke>();
                strokeData.add(stroke);
                symbolStrokeList.put(arrSymbol[arrSymbol.length - 1].getParam(), strokeData);
            }
        }

        for (String key : symbolStrokeList.keySet()) {
            this.analyzeCalendar(key, symbolStrokeList.get(key), noteId, pageNumber);
        }
    }

    //symbolList에 값이 있으면 현재의 symbol(분석중인)이 동일한 날짜인지 비교하고 같으면 optimize하고, 다르면 나눠서 관리..
    private boolean compareNearSymbolList(ArrayList<String> currentSymbolList, ArrayList<String> symbolList) {
        // An empty group accepts any candidate.
        if(currentSymbolList.size() == 0) {
            return true;
        }
        // Candidate symbols that were not adjacent (null) or are absent cannot join a non-empty
        // group.
        if(symbolList == null || symbolList.size() == 0) {
            return false;
        }

        ArrayList<Calendar> currentCalendarList = new ArrayList<Calendar>();
        ArrayList<Calendar> calendarList = new ArrayList<Calendar>();

        boolean isMonthly = false;
        boolean isNoTime = false;

        // Each symbol is parsed as type (chars 0-3), year (3-7), month (7-9), day (9-11) and, when
        // the length is 13, hour (11-13). For example "ws_2019031509" is 15 March 2019, 09:00. A
        // parse failure leaves zeros.
        for(int i = 0; i < currentSymbolList.size(); i++) {
            String scheduleType = currentSymbolList.get(i).substring(0, 3);
            int year=0;
            int month=0;
            int day=0;
            int hour=0;

            try {
                year = Integer.parseInt(currentSymbolList.get(i).substring(3, 7));
                month = Integer.parseInt(currentSymbolList.get(i).substring(7, 9));
                day = Integer.parseInt(currentSymbolList.get(i).substring(9, 11));

                if(currentSymbolList.get(i).length() == 13) {
                    hour = Integer.parseInt(currentSymbolList.get(i).substring(11, 13));
                }

            } catch(NumberFormatException e) {
                e.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month-1, day, hour, 0);

            currentCalendarList.add(calendar);

            // Monthly and no-time status come from the first symbol only. An hour of 00 counts as
            // no time, the same as a missing hour.
            if(i == 0) {
                if(scheduleType.equals("ms_")) {
                    isMonthly = true;
                }
                if(hour == 0) {
                    isNoTime = true;
                }
            }
        }
        for(String symbol : symbolList) {
            int year=0;
            int month=0;
            int day=0;
            int hour=0;

            boolean targetIsNoTime = false;
            // One candidate of the other type (ms_ vs ws_) rejects the whole merge.
            boolean targetIsMonthly = symbol.substring(0, 3).equals("ms_");
            if(isMonthly != targetIsMonthly) {
                NLog.d("isMonthly=" + isMonthly + ",targetIsMonthly=" + targetIsMonthly + ": diff!! return false");
                //monthlymemo에서 월기호, 월 데일리메모에서 무조건 같은 월 여부만 판단
                return false;
            }

            // compare symbol array (ws_~~~~~~이런 기호 하나의 array값 }
            try {
                year = Integer.parseInt(symbol.substring(3, 7));
                month = Integer.parseInt(symbol.substring(7, 9));
                day = Integer.parseInt(symbol.substring(9, 11));

                //길이가 13이 아니면 시간이 없는 데이터임
                if(symbol.length() == 13) {
                    hour = Integer.parseInt(symbol.substring(11, 13));
                } else {
                    targetIsNoTime = true;
                }

            } catch(NumberFormatException e) {
                e.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month-1, day, hour, 0);

            // A group without times never merges with a timed candidate.
            if(isNoTime && !targetIsNoTime) {
                return false;
            }

            //기준에 시간이 있고 대상에 시간이 없으면 비교 대상에서 제외
            if(!isNoTime && targetIsNoTime) {
                continue;
            }
            calendarList.add(calendar);
        }

        // Nothing comparable remained after skipping untimed candidates, so there is no merge.
        if(calendarList.size() == 0) {
            return false;
        }
        //둘중에 하나라도 같으면 값을 합쳐야되니까 true
        Collections.sort(currentCalendarList);
        Collections.sort(calendarList);

        // The bounds come from the sorted group. They use day of year, so the comparisons below
        // work across month ends within one year.
        int minYear = currentCalendarList.get(0).get(Calendar.YEAR);
        int maxYear = currentCalendarList.get(currentCalendarList.size() - 1).get(Calendar.YEAR);
        int minDay = currentCalendarList.get(0).get(Calendar.DAY_OF_YEAR);
        int maxDay = currentCalendarList.get(currentCalendarList.size() - 1).get(Calendar.DAY_OF_YEAR);
        int minHour = currentCalendarList.get(0).get(Calendar.HOUR_OF_DAY);
        int maxHour = currentCalendarList.get(currentCalendarList.size() - 1).get(Calendar.HOUR_OF_DAY);

        for(int j = 0; j < calendarList.size(); j++) {
            int currentYear = calendarList.get(j).get(Calendar.YEAR);
            int currentDay = calendarList.get(j).get(Calendar.DAY_OF_YEAR);
            int currentHour = calendarList.get(j).get(Calendar.HOUR_OF_DAY);

            // Monthly, same year: the candidate merges if it is inside the group's day range or
            // one day beyond either end. Example: a group spanning days 73-74 and a candidate on
            // day 75 (maxDay + 1) gives true.
            if(isMonthly) {
                if(maxYear == currentYear && minYear == currentYear) {
                    if((maxDay >= currentDay && minDay <= currentDay)
                            || currentDay == (maxDay + 1) || currentDay == (minDay - 1)) {
                        return true;
                    }
                } else {
                    // 2019년 1월, 2018년 12월, 2020년 1월 기호가 동시에 있을 수 있기 때문에 예외처리
                    if(minYear == 2019 && minDay == 1 && currentYear == 2018 && currentDay == 365) {
                        return true;
                    }
                    if(currentYear == 2019 && currentDay == 1 && maxYear == 2018 && maxDay == 365) {
                        return true;
                    }
                    if(currentYear == 2019 && currentDay == 365 && minYear == 2020 && minDay == 1) {
                        return true;
                    }
                    if(maxYear == 2019 && maxDay == 365 && currentYear == 2020 && currentDay == 1) {
                        return true;
                    }
                }
                //weekly인경우
            } else {
                // Weekly, same year: only a slot exactly one hour before the group's first or
                // after its last on the same day merges. Example: group 09-10 on day 74 and
                // candidate 11 on day 74 gives true.
                if(maxYear == currentYear && minYear == currentYear) {
                    //같은 날의 바로 앞 또는 바로 뒤 시간
                    if((minDay == currentDay && currentHour == minHour - 1)
                            || (maxDay == currentDay &&  currentHour == maxHour + 1)) {
                        return true;
                    }
                    //전날의 마지막 시간 -> 시작 시간
                    if(currentDay == minDay - 1 && currentHour == LAST_TIME
                            && minHour == START_TIME) {
                        return true;
                    }
                    //마지막 시간 -> 다음날의 시작 시간
                    if(currentDay == maxDay + 1 && currentHour == START_TIME
                            && maxHour == LAST_TIME) {
                        return true;
                    }
                } else {
                    //연도가 바뀌는 경우
                    if(maxDay == currentCalendarList.get(currentCalendarList.size() - 1).getActualMaximum(Calendar.DAY_OF_YEAR) && currentDay == 1 && currentHour == START_TIME && maxHour == LAST_TIME && maxYear < currentYear && (currentYear - maxYear == 1)) {
                        NLog.d("return true sourceMaxDay=" + maxDay + ",targetDay=" + currentDay + ",sourceMaxHour=" + maxHour + ",targetHour=" + currentHour + ",sourceMaxYear=" + maxYear + ",targetYear=" + currentYear);

                        return true;
                    } else if(minDay == 1 && currentDay == calendarList.get(j).getActualMaximum(Calendar.DAY_OF_YEAR) && currentHour == LAST_TIME && minHour == START_TIME && minYear > currentYear && (minYear - currentYear == 1)) {
                        NLog.d("return true sourceMinDay=" + minDay + ",targetDay=" + currentDay + ",sourceMinHour=" + minHour + ",targetHour=" + currentHour + ",sourceMinYear=" + minYear + ",targetYear=" + currentYear);

                        return true;
                    }
                }
            }
        }
        // No candidate touched the group's range.
        return false;
    }

    /**
     * Collects the ms_/ws_ params of the symbols under the stroke and sorts them. Each
     * neighbouring pair's digits must differ by 0 or 1, otherwise null is returned. Example:
     * "ws_2019031509" and "ws_2019031510" are both kept, while "ws_2019031509" and "ws_2019031512"
     * give null. Equal values are kept once, and unparseable digits count as 0.
     */
    private ArrayList<String> findNearSymbolList(Stroke stroke) {
        ArrayList<String> nearSymbolList = new ArrayList<String>();
        Symbol[] symbols = MetadataCtrl.getInstance().findApplicableSymbols(stroke, this.offsetLeft, this.offsetTop);
        ArrayList<String> dateSymbolList = new ArrayList<String>();

        for (Symbol symbol : symbols) {
            if (symbol.getParam().startsWith("ms_") || symbol.getParam().startsWith("ws_")) {
                dateSymbolList.add(symbol.getParam());
            }
        }
        //symbol 정렬
        Collections.sort(dateSymbolList);

        long prevNum = -1;

        for(String dateSymbol : dateSymbolList) {

            String dateNumber = dateSymbol.substring(3);
            long currentNum=0;

            try {
                currentNum = Long.parseLong(dateNumber);
            } catch(NumberFormatException e) {

            }

            if(prevNum == -1) {
                nearSymbolList.add(dateSymbol);
            } else {

                NLog.d("findNearSymbolList num=" + currentNum + ",prev=" + prevNum);

                long diff = currentNum - prevNum;
                if(Math.abs(diff) == 1 || Math.abs(diff) == 0) {
                    if(!nearSymbolList.contains(dateSymbol)) {
                        nearSymbolList.add(dateSymbol);
                    }
                } else {
                    return null;
                }
            }
            prevNum = currentNum;
        }

        return nearSymbolList;
    }

    /**
     * One group of shape strokes: its sorted, de-duplicated date symbols and the plain strokes
     * that run() assigns to it. symbolList stays null until run() sets it.
     */
    class ShapeSymbolData {
        public ArrayList<String> symbolList;
        public ArrayList<Stroke> textList;

        public ShapeSymbolData() {
            this.symbolList = null;
            this.textList = new ArrayList<Stroke>();
        }
    }

    /**
     * Called once at the end of run().
     */
    interface CalendarRecognizeCompleteListener {
        void onRecognizeComplete();
    }
}
