/*
 * Binds a list of DTCs items to list rows, showing each item's SAE code, status and definition,
 * and leaving the row blank for the "No DTCs" placeholder entry.
 */
package drarito.com.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import drarito.com.model.DTCs;
import drarito.com.toyotadiagnostics.toyotasystem.toyotamilon.toyotatroublecode.toyotasysscanfree.R;

public class AdapterDTCs extends ArrayAdapter<DTCs>{

	Activity context;
	int resource;
	List<DTCs> objects;
	public AdapterDTCs(Activity context, int resource,
			List<DTCs> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	
	}
	/**
	 * Inflates a new custom_row_dtc view on each call and ignores convertView, so a skipped
	 * placeholder row keeps whatever its layout defines; position must be below the size of
	 * objects, and getDtcSAE must not be null because equalsIgnoreCase is called on it.
	 */
	public View getView(int position,View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowDTCs = inflater.inflate(R.layout.custom_row_dtc, null);
		DTCs dtc = this.objects.get(position);
		
		TextView txtDTCsSAE = (TextView) rowDTCs.findViewById(R.id.txtDTCsSAE);
		TextView txtDTCDefinition = (TextView) rowDTCs.findViewById(R.id.txtDTCsDefinition);
		TextView txtDTCStatus = (TextView) rowDTCs.findViewById(R.id.txtDTCsStatus);
		
		// The "No DTCs" placeholder row is left blank
		if(!dtc.getDtcSAE().equalsIgnoreCase("No DTCs")){
			txtDTCsSAE.setText(dtc.getDtcSAE());
			txtDTCStatus.setText(dtc.getDtcStatus());
			// A null definition falls back to the str_dtc_no_description resource string.
			if(dtc.getDtcDefinition()==null){
				txtDTCDefinition.setText(R.string.str_dtc_no_description);
			}else{
				txtDTCDefinition.setText(dtc.getDtcDefinition());
			}
		}
		
		
		
		return rowDTCs;
		
		
	}
}
