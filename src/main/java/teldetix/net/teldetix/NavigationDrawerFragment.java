/*
 * Runs the side navigation drawer, a list of section titles whose chosen position is reported to
 * the host activity through NavigationCallbacks. The titles are a single "Map" entry in map-only
 * mode, otherwise four resource strings. Positions index that array. selectItem is the one path
 * for a choice: it stores the position, checks the list row, closes the drawer and notifies the
 * host, skipping each part whose object does not exist yet. The host must call setUp after the
 * activity's views exist; that wires the drawer layout, the action bar toggle and the first-run
 * opening. The selected position survives recreation through the saved state bundle.
 */
package teldetix.net.teldetix;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key under which currentPosition is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    public final static String DRAWER_SELECTED_KEY = "selected_navigation_drawer_position";

    private String[] drawerTitles;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    private int currentPosition = 0;
    /**
     * True only when onCreate received saved state; setUp then skips the automatic first opening
     * of the drawer.
     */
    private boolean fromSavedInstanceState;
    /**
     * Read from the default shared preferences key "navigation_drawer_learned", false when absent;
     * while false and not restoring, setUp opens the drawer.
     */
    boolean userLearnedDrawer;
    

    public NavigationDrawerFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // getInt returns 0 if the key is missing, which falls back to the first entry.
            currentPosition = savedInstanceState.getInt(DRAWER_SELECTED_KEY);
            fromSavedInstanceState = true;
        }
        
		// In map-only mode only position 0 exists in drawerTitles.
		if (AppState.mapOnlyMode) {
	        drawerTitles = new String[]{"Map"};
		} else {
	        drawerTitles = new String[]{
	        		getResources().getString(R.string.side_menu_text_cells),
	        		getResources().getString(R.string.side_menu_text_map),
	        		getResources().getString(R.string.side_menu_text_uploadandstatistics),
	        		getResources().getString(R.string.menu_text_account)};
		}
        
        // The list view and drawer layout are still null here because onCreateView and setUp come
        // later, so this call only stores the position and notifies the callbacks set in onAttach.
        selectItem(currentPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        
        drawerListView.setOnItemClickListener(new DrawerItemClickListener(this));
        
        // The action bar's themed context keeps the row styling consistent with the action bar;
        // getActionBar requires an ActionBarActivity host.
        drawerListView.setAdapter(new ArrayAdapter(getActionBar().getThemedContext(),
					R.layout.fragment_navigation_drawer_item,
					android.R.id.text1, drawerTitles));
		
        // Re-checks the position chosen in onCreate, which could not be shown then because the
        // list did not exist.
        drawerListView.setItemChecked(currentPosition, true);
        return drawerListView;
    }

    /**
     * False before setUp has supplied a layout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Precondition: the activity's layout must already contain fragmentId, otherwise
     * fragmentContainerView is null and opening or closing the drawer has no target.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new DrawerToggleListener(this,getActivity(), this.drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Example: on a first launch both flags are false, so the drawer opens by itself. After a
        // rotation fromSavedInstanceState is true and it stays closed.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // DrawerSetupRunnable runs later on the layout's UI-thread queue, after this method
        // returns.
        this.drawerLayout.post(new DrawerSetupRunnable(this));

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Null until setUp runs; onConfigurationChanged and onOptionsItemSelected dereference it, so
     * both assume setUp has been called.
     */
    ActionBarDrawerToggle drawerToggle;
    
    /**
     * Each step is guarded, so this works at any point of the lifecycle; the host is notified
     * last, after the list and drawer reflect the choice.
     */
    final void selectItem(int position) {
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }
    
    

    /**
     * Set in onAttach and cleared in onDetach, so a detached fragment never notifies a stale
     * activity.
     */
    private NavigationCallbacks callbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement NavigationCallbacks fails at attach time rather than
            // at the first selection.
            callbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DRAWER_SELECTED_KEY, currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer; returning true
        // stops further menu handling.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Throws ClassCastException if the host is not an ActionBarActivity.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }
}
