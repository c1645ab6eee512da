/*
 * Backs the list of pen addresses, one String per row. Each row looks up the pen's stored name by
 * address and falls back to the Bluetooth device name. Only the row set by setSelection shows its
 * register button.
 */
package kr.dravevel.neonote.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;

/**
 * Pen addresses found by ManualPenRegisterActivity, one row each (name and address); the selected
 * row shows its register button, whose click goes to the given listener.
 */
public class DeviceListAdapter extends ArrayAdapter<String> {

	private View.OnClickListener mRegisterListener;
	/**
	 * -1 means no row is selected, so every register button stays hidden.
	 */
	private int mSelection = -1;

	public DeviceListAdapter(Context context, View.OnClickListener registerListener) {
		super(context, R.layout.item_device_list);
		mRegisterListener = registerListener;
	}

	public void setSelection(int position, View view) {
		mSelection = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.item_device_list, parent, false);
		String address = getItem(position);

		// Looked up on every bind; a missing stored pen or an empty name falls through to the
		// Bluetooth device name.
		PenInfo penInfo = NoteStore.Pens.getPenInfo(getContext().getContentResolver(), address);
		String name = penInfo != null ? penInfo.penName : null;
		if (name == null || name.length() == 0)
			name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();

		((TextView) view.findViewById(R.id.device_name)).setText(name);
		((TextView) view.findViewById(R.id.device_address)).setText(address);
		View register = view.findViewById(R.id.btn_register);
		// Only the selected row's button is visible. The shared listener is attached to every row,
		// and a hidden button gets no clicks.
		register.setVisibility(position == mSelection ? View.VISIBLE : View.GONE);
		register.setOnClickListener(mRegisterListener);
		return view;
	}
}
