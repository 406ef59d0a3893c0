/*
 * Feeds a RecyclerView one GPS row at position 0, followed by one row per entry in
 * AppGlobals.displayedCells. View type 0 inflates the GPS layout and type 1 inflates the LTE cell
 * row layout. Binding only logs the position. Each holder logs clicks through a listener attached
 * when the holder is created.
 */
package app.tower;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import teldetix.net.teldetix.R;
import teldetix.net.teldetix.AppGlobals;

public class CellCardAdapter extends RecyclerView.Adapter {
	
	private String[] elements;
	
	public CellCardAdapter(String[] elements) {
		this.elements = elements;
    }
	
	/**
	 * One extra item at position 0 holds the GPS view.
	 */
	@Override
    public int getItemCount() {
        // The count follows AppGlobals.displayedCells, not the elements array. Position 0 is
        // always the GPS item, so an empty list still shows one row.
        return (AppGlobals.displayedCells.size() + 1);
    }
	
	@Override
	public int getItemViewType(int position) {
		// Example: with three displayed cells the count is 4; position 0 gets type 0 and positions
		// 1 to 3 get type 1.
		if (position == 0) {
			return 0; // GPS view type
		} else {
			return 1;
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast holds.
        CellViewHolder castedCellViewHolder = (CellViewHolder) holder;
        bindCellViewHolder(castedCellViewHolder, position);
    }
	
	public void bindCellViewHolder(CellViewHolder holder, int position) {
		Log.d("CellCardAdapter", "Element " + position + " set.");
	}
	
	@Override
	public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			// GPS
	        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_gps_item, parent, false);
	        CellViewHolder vh = new CellViewHolder(itemView);
			return vh;
		} else {
			// All other cell id views
	        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_row_item_lte, parent, false);
	        CellViewHolder vh = new CellViewHolder(itemView);
			return vh;
		}
	}

    public static class CellViewHolder extends RecyclerView.ViewHolder {
        public CellViewHolder(View v) {
            super(v);

            // The listener is set once per holder, so a recycled view keeps it across rebinds.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CellCardAdapter", "Element " + o() + " clicked.");
                }                
            });
        }
    }
}
