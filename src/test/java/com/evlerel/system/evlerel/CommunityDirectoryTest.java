package com.evlerel.system.evlerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import portal.PortalServer;

/** The community directory: the listed residents, the search box, dialling a number. */
@Config(qualifiers = "w360dp-h1600dp")
public class CommunityDirectoryTest extends ListScreenTestBase {

    private RecyclerView openDirectory() {
        loggedIn();
        openDrawerItem(R.id.nav_community_directory);
        waitForTop(CommunityDirectoryFragment.class);
        RecyclerView list = recycler(R.id.directory_recycler_view);
        // Assertions run only after the portal reply has filled the adapter; an empty directory
        // fails this wait once its ten seconds run out.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private List<String> shown(RecyclerView list) {
        return rows(list, R.id.r_name, R.id.r_address, R.id.rd_contact);
    }

    @Test
    public void theListedResidentsAreShownAndANumberOpensTheDialer() {
        // Ada's number comes from the logged-in user's own record, so it is set here; the search
        // test leaves it unset and Ada's contact shows as empty.
        portal.record.put("rd_contact", "4155550142");
        RecyclerView list = openDirectory();
        assertEquals("Community directory", activity.getTitle().toString());
        // Stored digits are shown formatted, e.g. 4155550142 becomes (415) 555-0142.
        assertEquals(Arrays.asList("Ada Lovelace | 12 Cedar Lane | (415) 555-0142", "Charles Babbage | 14 Cedar Lane | (415) 555-0100",
            "Grace Hopper | 3 Oak Court | (510) 555-0177", "Mary Somerville | 8 Birch Road | (510) 555-0188"), shown(list));

        tap(row(list, R.id.r_name, "Grace Hopper").findViewById(R.id.rd_contact));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the number as shown, with its brackets and spaces, not the raw
        // digits.
        assertEquals("tel:(510) 555-0177", dial.getData().toString());
    }

    @Test
    public void theSearchBoxFiltersByNameOrAddress() {
        RecyclerView list = openDirectory();
        SearchView search = (SearchView) menuItem(R.id.menu_search_directory).getActionView();
        assertEquals(activity.getString(R.string.directory_search_placeholder), search.getQueryHint().toString());

        // "CEDAR" matches both Cedar Lane addresses, so the filter ignores case.
        search.setQuery("CEDAR", false);
        assertEquals(Arrays.asList("Ada Lovelace | 12 Cedar Lane | ", "Charles Babbage | 14 Cedar Lane | (415) 555-0100"), shown(list));
        search.setQuery("grace", false);
        assertEquals(Arrays.asList("Grace Hopper | 3 Oak Court | (510) 555-0177"), shown(list));
        // An empty query brings back all four residents.
        search.setQuery("", false);
        assertEquals(4, shown(list).size());
    }

    @Test
    public void aFailedDirectoryShowsTheMessageAndOkLeavesTheScreen() {
        // The community_directory call now answers with a failure carrying this message.
        portal.on("community_directory", call -> PortalServer.fail("The directory is closed"));
        loggedIn();
        openDrawerItem(R.id.nav_community_directory);
        assertEquals("The directory is closed", dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForTop(HomeFragment.class);
    }
}
