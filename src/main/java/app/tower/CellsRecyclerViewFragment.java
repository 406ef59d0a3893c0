package app.tower;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import teldetix.net.teldetix.R;

public class CellsRecyclerViewFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected CellCardAdapter adapter;
    
    protected String[] cellLabels;
    protected LayoutManagerType layoutManagerType;
    
    /**
     * Fills 60 placeholder labels. This runs in onCreate, so they exist before onCreateView builds
     * the adapter.
     */
    private void populateCellLabels() {
        int i;
        int cellsSize = 60;
        cellLabels = new String[cellsSize]; 
        
        for (i = 0; i < cellLabels.length; i++) {
            cellLabels[i] = "This is element #" + i;
        }
        
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view_cells, container, false);
        view.setTag("CellsRecyclerViewFragment");
        
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Customize animations on item insertion/deletion and other layout changes
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.v(1000);
        itemAnimator.x(1000);
        recyclerView.setItemAnimator(itemAnimator);
        
        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements.
        layoutManager = new LinearLayoutManager(u());
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            layoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        applyLayoutManagerType(layoutManagerType);
        
        // Specify an adapter
        adapter = new CellCardAdapter(cellLabels);
        recyclerView.setAdapter(adapter);

        // Reset to the linear layout manager
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        applyLayoutManagerType(layoutManagerType);
        return view;
    }


    /**
     * Set RecyclerView's LayoutManager to the one given.
     *
     * @param layoutManagerType Type of layout manager to switch to.
     */
    public void applyLayoutManagerType(LayoutManagerType layoutManagerType) {
        // Stays 0 when no manager is set yet, as on the first call from onCreateView.
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            // GridLayoutManager extends LinearLayoutManager, so this cast holds for both types.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .Z1();
        }
        // layoutManagerType must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                layoutManager = new GridLayoutManager(u(), 2);
                this.layoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(u());
                this.layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                layoutManager = new LinearLayoutManager(u());
                this.layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }
        // The new manager replaces the old one, then the scroll position read from the old one is
        // applied.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.l1(scrollPosition);
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable("layoutManager", layoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        populateCellLabels();
    }
}
