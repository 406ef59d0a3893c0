/*
 * Feeds a RecyclerView side menu in which position 0 is a header and each later position shows one
 * title from a fixed list. The list is built once in the constructor: it is short in map-only mode
 * and full otherwise. Clicking a row hands its position minus one to the main activity's
 * selectMenuItem. The title order and the menu indexes must therefore stay in step.
 */
package app.tower;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import teldetix.net.teldetix.R;
import teldetix.net.teldetix.AppGlobals;

import java.util.List;

public class NavigationAdapter
        extends RecyclerView.Adapter<NavigationAdapter.NavigationViewHolder> {


    /**
     * Menu labels resolved from string resources; the title at index i is shown at adapter
     * position i + 1.
     */
    String[] titles;

    public NavigationAdapter() {
        // Map-only mode lists only two entries; otherwise the full menu is listed. Row order
        // decides the index passed to selectMenuItem, so reordering titles changes what each row
        // opens.
        if (AppGlobals.mapOnlyMode) {
            titles=new String[]{
                    AppGlobals.appContext.getResources().getString(R.string.text_map),
                    AppGlobals.appContext.getResources().getString(R.string.menu_text_frequency_calculator),
            };
        } else {
            titles = new String[]{
                    AppGlobals.appContext.getResources().getString(R.string.text_cells),
                    AppGlobals.appContext.getResources().getString(R.string.text_map),
                    AppGlobals.appContext.getResources().getString(R.string.text_uploadandstatistics),
                    AppGlobals.appContext.getResources().getString(R.string.text_account),
                    AppGlobals.appContext.getResources().getString(R.string.text_help),
                    AppGlobals.appContext.getResources().getString(R.string.text_privacy),
                    AppGlobals.appContext.getResources().getString(R.string.text_settings),
                    AppGlobals.appContext.getResources().getString(R.string.menu_text_blankscreen),
                    AppGlobals.appContext.getResources().getString(R.string.menu_text_car_mode),
                    AppGlobals.appContext.getResources().getString(R.string.menu_text_frequency_calculator),
                    AppGlobals.appContext.getResources().getString(R.string.menu_text_premium_dialog),
                    AppGlobals.appContext.getResources().getString(R.string.menu_text_exit)
            };
        }
    }


    /**
     * Example: the full list of 12 titles gives 13 items, and map-only mode gives 3.
     */
    @Override
    public int getItemCount() {
        // include Header
        return titles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 selects the header layout in onCreateViewHolder, and type 1 selects the row
        // layout.
        return position == 0 ? 0 : 1;
    }


    @Override
    public void onBindViewHolder(NavigationViewHolder holder, int position) {
        bindHolder(holder, position);
    }


    /**
     * RecyclerView binds through this payload overload, so the row text is set in bindRow. The
     * two-argument overload forwards to bindHolder, which has an empty body.
     */
    @Override
    public void onBindViewHolder(
            NavigationViewHolder holder, int position, List payloads) {
        bindRow(holder, position, payloads);
    }


    public void bindHolder(NavigationViewHolder holder, int position) { }


    public void bindRow(NavigationViewHolder holder, int position, List payloads) {
        // The header keeps its layout as inflated. Payloads are ignored, so a partial rebind
        // redraws the whole title. Example: position 3 shows titles[2].
        if (position > 0) {
            holder.getRowText().setText(titles[position - 1]);
        }
    }

    public NavigationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_navigation_header, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_navigation_side_row, parent, false);
        }
        return new NavigationViewHolder(view);
    }

    public static class NavigationViewHolder extends RecyclerView.ViewHolder {
        private final TextView rowText;
        private final TextView loginStatus;
        private final TextView loginStatusAlt;


        public NavigationViewHolder(final View view) {
            super(view);
            // The listener is attached to every holder, the header included, so a click on the
            // header sends -1 to selectMenuItem.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Row 0 is the header, so menu items start at index 0 from row 1
                    AppGlobals.mainActivity.selectMenuItem(getAdapterPosition() - 1);
                }
            });

            // findViewById returns null for an id absent from the inflated layout; getRowText is
            // only used for positions above 0.
            rowText = (TextView) view.findViewById(R.id.rowText);
            loginStatus = (TextView) view.findViewById(R.id.side_menu_login_status);
            loginStatusAlt = (TextView) view.findViewById(R.id.side_menu_login_status);


        }


        public TextView getRowText() {
            return rowText;
        }
    }

}
