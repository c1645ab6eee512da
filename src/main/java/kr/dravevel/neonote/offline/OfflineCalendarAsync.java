/*
 * Background task that sorts each group of offline strokes by start time, cuts them into runs
 * using calendar symbols and time gaps, and hands each run to the calendar manager for that group.
 * The map key selects the method. The moleskine and n_planner_2018 keys pair each run with a
 * symbol param for CalendarOriginalManager, while the moleskine_pro and nc_planner_2019 keys pass
 * runs without labels to CalendarProManager or CalendarNCPlanner2019Manager. The working lists are
 * fields shared by all keys and are cleared at the start of each key, and a key matching none of
 * the four constants is skipped.
 */
package kr.dravevel.neonote.offline;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import kr.dravevel.neonote.service.CalendarNCPlanner2019Manager;
import kr.dravevel.neonote.service.CalendarOriginalManager;
import kr.dravevel.neonote.service.CalendarProManager;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

public class OfflineCalendarAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Keys of the constructor's map; each selects a grouping branch in doInBackground.
     */
    public static final String              CALENDAR_TYPE_MOLESKINE_BASIC           = "moleskine";
    public static final String              CALENDAR_TYPE_MOLESKINE_PRO             = "moleskine_pro";
    public static final String              CALENDAR_TYPE_NCPLANNER_2019            = "nc_planner_2019";
    public static final String              CALENDAR_TYPE_NPLANNER_2018             = "n_planner_2018";

    private Context                         mContext                                = null;
    /**
     * Working lists reused for each key: the sorted input, the run being built, the finished runs,
     * and, for the first two branches, the symbol param of each finished run at the same index.
     */
    private ArrayList<Stroke>               mOriginalArrayList                      = new ArrayList<Stroke>();
    private ArrayList<ArrayList<Stroke>>    mCalendarArrayList                      = new ArrayList<ArrayList<Stroke>>();
    private ArrayList<String>               mCalendarStringArrayList                = new ArrayList<String>();
    private ArrayList<Stroke>               mStrokeArrayList                        = new ArrayList<Stroke>();
    private HashMap<String, ArrayList<Stroke>> mOriginalHash                        = new HashMap<String, ArrayList<Stroke>>();

    /**
     * Copies the map's entries, so later changes to the caller's map are not seen; the stroke
     * lists inside are shared, not copied.
     */
    public OfflineCalendarAsync(HashMap<String, ArrayList<Stroke>> originalHash, Context context) {
        this.mOriginalHash.putAll( originalHash );
        this.mContext   = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Set<String> originalSet = this.mOriginalHash.keySet();
        Ascending ascending = new Ascending();

        for ( String key : originalSet ) {

            mOriginalArrayList.clear();
            mStrokeArrayList.clear();
            mCalendarStringArrayList.clear();
            mCalendarArrayList.clear();
            mOriginalArrayList.addAll( mOriginalHash.get( key ) );
            // Sorting by timeStampStart lets the 8000 ms gap checks compare each stroke with the
            // one that started just before it.
            Collections.sort( mOriginalArrayList, ascending );

            if ( key.equals( CALENDAR_TYPE_MOLESKINE_BASIC ) ) {  // ---------------------------------------------- moleskine basic

                // symbolParam holds the latest symbol seen and symbolParam2 the one before it,
                // which labels a run that closes when a new symbol appears.
                String symbolParam              = "";
                String symbolParam2             = "";
                long beforeTimeStampEnd         = 0;

                for ( int i = 0; i < this.mOriginalArrayList.size(); ++i ) {

                    Stroke s = mOriginalArrayList.get( i );
                    Symbol[] symbolArray;

                    // For notes of kind 2, the note's left and top offsets are added to the first
                    // dot before the symbol lookup; other kinds use the raw coordinates.
                    if ( MetadataCtrl.getInstance().getKind( s.noteId ) == 2 ) {

                        float left   = MetadataCtrl.getInstance().getNoteOffsetLeft( s.noteId );
                        float top    = MetadataCtrl.getInstance().getNoteOffsetTop( s.noteId );

                        symbolArray = MetadataCtrl.getInstance().findApplicableSymbols( s.noteId, s.pageId, ((float) (s.get( 0 ).getX() + left)), ((float) (s.get( 0 ).getY() + top)) );
                    }
                    else {

                        symbolArray = MetadataCtrl.getInstance().findApplicableSymbols( s.noteId, s.pageId, s.get(0).getX(), s.get(0).getY() );
                    }

                    boolean isSymbolStroke  = false;
                    boolean isNewSymbol     = false;

                    // A stroke counts as a symbol stroke only if its first dot hits a symbol whose
                    // first param starts with ms_ or ws_; a change in that param marks a new
                    // symbol.
                    if ( symbolArray != null && symbolArray.length > 0 && (symbolArray[0].getParam().startsWith( "ms_" ) || symbolArray[0].getParam().startsWith( "ws_" )) ) {

                        if ( !symbolParam.equals( symbolArray[0].getParam() ) ) {

                            isNewSymbol     = true;
                            symbolParam2    = symbolParam;
                            symbolParam     = symbolArray[0].getParam();
                        }

                        isSymbolStroke  = true;
                    }

                    // Zero means no stroke has been seen yet, so the first stroke never causes a
                    // gap split.
                    if ( beforeTimeStampEnd != 0 ) {

                        // A gap over 8000 ms closes the current run. The label is symbolParam2
                        // when this stroke has just changed the symbol, because the closed run
                        // belongs to the earlier one.
                        if ( Math.abs( beforeTimeStampEnd - s.timeStampStart ) > 8000 ) {     // 8초 이상일 경우

                            if ( mStrokeArrayList.size() > 0 ) {

                                // A copy is stored because mStrokeArrayList is cleared and reused
                                // right after.
                                mCalendarArrayList.add( ((ArrayList) mStrokeArrayList.clone()) );

                                if ( isNewSymbol ) {

                                    mCalendarStringArrayList.add( symbolParam2 );
                                }
                                else {

                                    mCalendarStringArrayList.add( symbolParam );
                                }

                                mStrokeArrayList.clear();
                            }
                        }
                    }


                    if ( isSymbolStroke ) {

                        // Closing the run on a symbol change keeps strokes of two different
                        // symbols out of one run.
                        if ( isNewSymbol ) {    // symbol이 변경된 경우

                            if ( mStrokeArrayList.size() > 0 ) {

                                mCalendarArrayList.add( ((ArrayList) mStrokeArrayList.clone()) );

                                mCalendarStringArrayList.add( symbolParam2 );

                                mStrokeArrayList.clear();
                            }
                        }

                        mStrokeArrayList.add( s );
                    }
                    else {

                        // A stroke outside any ms_ or ws_ symbol closes the current run and is not
                        // kept itself.
                        if ( mStrokeArrayList.size() > 0 ) {    // 저장해야한다

                            mCalendarArrayList.add( ((ArrayList) mStrokeArrayList.clone()) );

                            if ( isNewSymbol ) {

                                mCalendarStringArrayList.add( symbolParam2 );
                            }
                            else {

                                mCalendarStringArrayList.add( symbolParam );
                            }

                            mStrokeArrayList.clear();
                        }
                    }

                    beforeTimeStampEnd = s.timeStampEnd;
                }

                // Flushes the last run under the final symbolParam. For example, strokes A and B
                // on ms_x, then C 9 s later on ms_x, give runs [A,B] and [C], both labelled ms_x.
                if ( mStrokeArrayList.size() > 0 ) {

                    mCalendarArrayList.add( ((ArrayList) mStrokeArrayList.clone()) );
                    mCalendarStringArrayList.add( symbolParam );

                    mStrokeArrayList.clear();
                }

                // Each run goes to its own CalendarOriginalManager together with the run's label.
                for ( int j = 0; j < this.mCalendarArrayList.size(); ++j ) {

                    ArrayList<Stroke> strokeArrayList   = mCalendarArrayList.get( j );
                    String symbolString                 = mCalendarStringArrayList.get( j );

                    NLog.d( "OfflineCalendarAsync CALENDAR_TYPE_MOLESKINE_BASIC symbolPara=" + symbolString );
                    CalendarOriginalManager calendarOriginalManager = new CalendarOriginalManager( mContext );
                    calendarOriginalManager.inputStrokes( strokeArrayList, symbolString );
                }
            }
            else if ( key.equals( CALENDAR_TYPE_NPLANNER_2018 ) ) { // ---------------------------------------------------------------- nplanner 2018

                // In this branch a run is built from strokes that are not symbol strokes and is
                // saved only when a chk_ stroke matching the current symbol is drawn.
                String symbolParam              = "";
                String symbolParam2             = "";
                long     beforeTimeStampEnd      = 0;

                for ( int i = 0; i < this.mOriginalArrayList.size(); ++i ) {

                    Stroke s = this.mOriginalArrayList.get( i );

                    // Both ends of the stroke are looked up. A stroke with no symbol at either
                    // end, or whose first or last params differ between the ends, is skipped
                    // without updating the time.
                    Symbol[] startSymbol    = MetadataCtrl.getInstance().findApplicableSymbols( s.noteId, s.pageId, s.get( 0 ).getX(), s.get( 0 ).getY() );
                    Symbol[] endSymbol      = MetadataCtrl.getInstance().findApplicableSymbols( s.noteId, s.pageId, s.get( s.size() -1 ).getX(), s.get( s.size() -1 ).getY() );

                    boolean isSymbolStroke  = false;
                    boolean isCheckSymbol   = false;

                    if ( startSymbol == null || startSymbol.length <= 0 || endSymbol == null || endSymbol.length <= 0 ) continue;

                    String symbolFirstParam     = startSymbol[0].getParam();
                    String symbolLastParam      = startSymbol[startSymbol.length - 1].getParam();

                    String symbolFirstParam2    = endSymbol[0].getParam();
                    String symbolLastParam2     = endSymbol[endSymbol.length - 1].getParam();

                    if ( !symbolFirstParam.equals( symbolFirstParam2 ) || !symbolLastParam.equals( symbolLastParam2 ) ) continue;    // startSymbol array 값들과 endSymbol array 값들이 다른 경우 continue.

                    // A chk_ stroke counts only if its param without "chk_" equals the current
                    // symbolParam. symbolParam then becomes the chk_ param, and symbolParam2 keeps
                    // the symbol being checked.
                    if ( symbolLastParam.startsWith( "chk_" ) ) {

                        String symbolParamCompare = symbolLastParam.replace( "chk_", "" );
                        if ( symbolParamCompare.equals( symbolParam ) ) {   // check symbol of the current date

                            isCheckSymbol   = true;
                            symbolParam2    = symbolParam;
                            symbolParam     = symbolLastParam;
                            isSymbolStroke  = true;
                        }
                    }
                    else {

                        // An ms_ or ws_ first param that differs from the current one switches
                        // symbolParam and empties the run. Repeating the same symbol counts as an
                        // ordinary stroke and is collected.
                        if ( (symbolFirstParam.startsWith( "ms_" ) || symbolFirstParam.startsWith( "ws_" )) && !symbolFirstParam.equals( symbolParam ) ) {   // a different date symbol

                            symbolParam2    = symbolParam;
                            symbolParam     = symbolFirstParam;
                            isSymbolStroke  = true;
                        }
                    }

                    // A gap over 8000 ms here throws away the pending run and the current stroke
                    // and resets the timer. The symbol change made above for this stroke still
                    // stands.
                    if ( beforeTimeStampEnd > 0 && Math.abs( beforeTimeStampEnd - s.timeStampStart ) > 8000 ) {   // 8초 이상일 경우

                        NLog.d( "OfflineCalendarAsync CALENDAR_TYPE_NPLANNER_2018 timeover lastTimeStampEnd=" + beforeTimeStampEnd + ",s.timeStampStart=" + s.timeStampStart );
                        mStrokeArrayList.clear();
                        beforeTimeStampEnd = 0;
                        continue;
                    }

                    if ( isSymbolStroke ) {

                        if ( isCheckSymbol ) {  // the collected strokes are saved to the checked date

                            if ( mStrokeArrayList.size() > 0 ) {

                                // Saved under symbolParam2, the symbol being checked. For example,
                                // ms_x, then two strokes over symbols that neither change nor
                                // check it, then chk_ms_x, saves those two strokes labelled ms_x.
                                mCalendarArrayList.add( ((ArrayList) mStrokeArrayList.clone()) );
                                mCalendarStringArrayList.add( symbolParam2 );

                                mStrokeArrayList.clear();
                            }
                        }
                        else {  // a new date symbol starts a new stroke collection

                            mStrokeArrayList.clear();
                        }
                    }
                    else {

                        // Only collected strokes move the timer, so gaps are measured from the
                        // last collected stroke.
                        beforeTimeStampEnd = s.timeStampEnd;
                        mStrokeArrayList.add( s );
                    }
                }

                // There is no final flush in this branch: strokes still pending without a check
                // are not saved.
                for ( int k = 0; k < this.mCalendarArrayList.size(); ++k ) {

                    ArrayList<Stroke> strokeArrayList   = mCalendarArrayList.get( k );
                    String symbolString                 = mCalendarStringArrayList.get( k );

                    NLog.d( "OfflineCalendarAsync CALENDAR_TYPE_NPLANNER_2018 symbolPara=" + symbolString );
                    CalendarOriginalManager calendarOriginalManager = new CalendarOriginalManager( mContext );
                    calendarOriginalManager.inputStrokes( strokeArrayList,  symbolString);
                }
            }
            else if ( key.equals( CALENDAR_TYPE_MOLESKINE_PRO ) || key.equals( CALENDAR_TYPE_NCPLANNER_2019 ) ) { // -------------------------- moleskine pro, nc_planner 2019

                // Runs hold only ms_ or ws_ symbol strokes, split by gaps, and keep no symbol
                // labels.
                long    beforeTimeStampEnd          = 0;

                for ( int i = 0; i < this.mOriginalArrayList.size(); ++i ) {

                    Stroke s = this.mOriginalArrayList.get( i );
                    Symbol[] symbolArray;

                    if ( MetadataCtrl.getInstance().getKind( s.noteId ) == 2 ) {

                        float left   = MetadataCtrl.getInstance().getNoteOffsetLeft( s.noteId );
                        float top    = MetadataCtrl.getInstance().getNoteOffsetTop( s.noteId );

                        symbolArray = MetadataCtrl.getInstance().findApplicableSymbols( s.noteId, s.pageId, ((float) (s.get( 0 ).getX() + left)), ((float) (s.get( 0 ).getY() + top)) );
                    }
                    else {

                        symbolArray = MetadataCtrl.getInstance().findApplicableSymbols( s.noteId, s.pageId, s.get(0).getX(), s.get(0).getY() );
                    }

                    boolean isSymbolStroke  = false;

                    if ( symbolArray != null && symbolArray.length > 0 && (symbolArray[0].getParam().startsWith( "ms_" ) || symbolArray[0].getParam().startsWith( "ws_" )) ) {

                        isSymbolStroke = true;
                    }

                    // Only symbol strokes set beforeTimeStampEnd. Any stroke starting over 8000 ms
                    // after the last collected one closes the run, but strokes that are not symbol
                    // strokes are never added.
                    if ( beforeTimeStampEnd != 0 ) {

                        if ( Math.abs( beforeTimeStampEnd - s.timeStampStart ) > 8000 ) {     // 8초 이상일 경우

                            if ( mStrokeArrayList.size() > 0 ) {

                                mCalendarArrayList.add( ((ArrayList) mStrokeArrayList.clone()) );
                                mStrokeArrayList.clear();
                            }
                        }
                    }


                    if ( isSymbolStroke ) {

                        beforeTimeStampEnd = s.timeStampEnd;
                        mStrokeArrayList.add( s );
                    }
                }

                // Flushes the last run.
                if ( mStrokeArrayList.size() > 0 ) {

                    mCalendarArrayList.add( ((ArrayList) mStrokeArrayList.clone()) );
                    mStrokeArrayList.clear();
                }

                for ( int j = 0; j < this.mCalendarArrayList.size(); ++j ) {

                    ArrayList<Stroke> strokeArrayList = mCalendarArrayList.get( j );

                    // The key picks the manager, and each run gets a new manager instance.
                    if ( key.equals( CALENDAR_TYPE_MOLESKINE_PRO ) ) {

                        CalendarProManager calendarProManager = new CalendarProManager( mContext );
                        calendarProManager.inputStrokes( strokeArrayList );
                    }
                    else if ( key.equals( CALENDAR_TYPE_NCPLANNER_2019 ) ) {

                        CalendarNCPlanner2019Manager calendarNCPlanner2019Manager = new CalendarNCPlanner2019Manager( mContext );
                        calendarNCPlanner2019Manager.inputStrokes( strokeArrayList );
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute( aVoid );
    }

    /**
     * Orders strokes by timeStampStart ascending by comparing the boxed values with
     * Long.compareTo.
     */
    class Ascending implements Comparator<Stroke> {

        @Override
        public int compare(Stroke stroke, Stroke t1) {

            Long A = stroke.timeStampStart;
            Long B = t1.timeStampStart;
            return A.compareTo( B );
        }
    }
}
