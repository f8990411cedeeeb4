/*
 * Binds ItemLiveDataCustom entries to the same custom_row_live_data layout used for plain live
 * data, showing a name and a combined value-and-unit text.
 */
package drarito.com.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import drarito.com.model.ItemLiveDataCustom;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class AdapterLiveDataCustom extends ArrayAdapter<ItemLiveDataCustom>{

	Activity context;
	int resource;
	List<ItemLiveDataCustom> objects;
	public AdapterLiveDataCustom(Activity context, int resource,
			List<ItemLiveDataCustom> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	
	}
	/**
	 * Each call inflates a fresh row from that fixed layout and reads the item at position from
	 * objects, which must hold at least position+1 entries.
	 */
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowLiveData = inflater.inflate(R.layout.custom_row_live_data, null);
		ItemLiveDataCustom itemLD = this.objects.get(position);
		
		TextView txtItemNameLD = (TextView) rowLiveData.findViewById(R.id.txtItemLdCustom);
		TextView txtItemValueUnit = (TextView) rowLiveData.findViewById(R.id.txtValueUnit);
		
		txtItemNameLD.setText(itemLD.getItemNameLD());
		// Unlike AdapterLiveData, the item supplies value and unit already combined, so no
		// formatting happens here.
		txtItemValueUnit.setText(itemLD.getItemValueUnit());
		
		return rowLiveData;
		
		
	}
}
