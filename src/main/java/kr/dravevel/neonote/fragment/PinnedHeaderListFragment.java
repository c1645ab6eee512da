/*
 * Swaps the plain list that ListFragment builds for a PinnedHeaderListView at the same spot and
 * with the same id, so the list fragment keeps working with the new view.
 */
package kr.dravevel.neonote.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.listviewfilter.PinnedHeaderListView;

public class PinnedHeaderListFragment extends ListFragment {
	
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
	{
		View root   = super.onCreateView(inflater, container, savedInstanceState);
		View lv     = root.findViewById(android.R.id.list);
		ViewGroup p = (ViewGroup)lv.getParent();
		
		// The old index and the android.R.id.list id let the new view take the list's place and
		// let ListFragment find it.
		int index = p.indexOfChild(lv);
		
		p.removeView(lv);
		PinnedHeaderListView phl = new PinnedHeaderListView(getActivity());
		phl.setId(android.R.id.list);
		phl.setDrawSelectorOnTop(false);
		p.addView(phl, index, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		return root;
	}
}
