/*
 * Returns a new list of strokes ordered by the time their first dot was drawn, leaving the
 * caller's list in its original order.
 */
package kr.dravevel.neonote.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.dravevel.neonote.model.NNStroke;

public class StrokeSortCtrl {

    public static ArrayList<NNStroke> SortStrokeArray(ArrayList<NNStroke> stroke_list) {
        ArrayList<NNStroke> timeStampArray = new ArrayList<NNStroke>();
        for (int i = 0; i < stroke_list.size(); i++) {
            timeStampArray.add(stroke_list.get(i));
        }
        Collections.sort(timeStampArray, myComparator);
        return timeStampArray;
    }

    private static final Comparator<NNStroke> myComparator = new Comparator<NNStroke>() {
        @Override
        public int compare(NNStroke object1, NNStroke object2) {
            // Long.compare avoids the overflow that subtracting two longs and casting to int can
            // cause; because Collections.sort is stable, strokes with equal start times keep their
            // input order.
            return Long.compare(object1.ts_dot_start, object2.ts_dot_start);
        }
    };
}
