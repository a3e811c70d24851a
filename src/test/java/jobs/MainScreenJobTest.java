package jobs;

import static jobs.JobTestSupport.context;
import static jobs.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.brarobex.chat.GeneralChatActivity;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.publicgroup.SearchPublicGroup;
import com.dao.CachedContactsDAO;
import com.meldeto.ExpandableListFragment;
import com.util.MyApp;
import com.velverex.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ReplacementServer;

/** Job 5: the main screen (DrawerLayoutContainer), its tabs and its drawer items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class MainScreenJobTest {

	@BeforeClass
	public static void startServer() throws Exception {
		JobTestSupport.server();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		ReplacementServer.stop();
	}

	@Before
	public void phone() throws Exception {
		JobTestSupport.newPhone();
		JobTestSupport.grantSetupPermissions((Application) context());
	}

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		JobTestSupport.finishedSetup("+4915131000004");
		DrawerLayoutContainer main = Robolectric.buildActivity(DrawerLayoutContainer.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		Class<?>[] screens = { CreateGroup.class, SearchPublicGroup.class, CreateBroadcast.class, null,
				GeneralChatActivity.class, GeneralChatActivity.class, SettingsActivity.class };
		shadowOf(main).clearNextStartedActivities();
		for (int position = 1; position <= screens.length; position++) {
			drawer.performItemClick(null, position, position);
			if (screens[position - 1] == null)
				continue; // Refresh syncs, see above
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[position - 1].getName(), started.getComponent().getClassName());
			if (position == 5)
				assertEquals("1", started.getStringExtra("start_by_starred_messages"));
			if (position == 6)
				assertEquals("1", started.getStringExtra("start_by_search_all"));
		}
		drawer.performItemClick(null, 8, 8); // tell a friend: a chooser of apps sharing the invitation text
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.ShareViaText), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	static ExpandableListView contactsList(DrawerLayoutContainer main) throws Exception {
		waitFor(() -> main.findFragmentByPosition(DrawerLayoutContainer.TAB_CONTACTS_POSITION) != null);
		return ((ExpandableListFragment) main.findFragmentByPosition(DrawerLayoutContainer.TAB_CONTACTS_POSITION)).getListView();
	}

	/** The names the contacts tab shows: group titles and contacts, top to bottom. */
	static List<String> rows(ExpandableListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textViewName);
			if (name == null)
				name = (TextView) list.getChildAt(i).findViewById(R.id.textGroup);
			names.add(name.getText().toString());
		}
		return names;
	}
}
