/*
 * Builds the sliding menu's view, wires every entry to this one click handler, and keeps an
 * unread-count badge on the messages entry. A click casts the host activity to Starter and usually
 * swaps its content fragment through switchContent. The five list entries go through showList
 * instead, and the settings entry closes the menu and starts SettingsContainer as an activity. The
 * badge is created in onCreateView and refreshed from ApiWrapper.unreadMessages on every onResume,
 * so refreshBadges does nothing before the view exists.
 */
package pl.belteto.play4men;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.readystatesoftware.viewbadger.BadgeView;

import pl.belteto.play4men.settings.SettingsContainer;

/**
 * The sliding menu behind Starter's content: each entry shows its screen and closes the menu.
 */
public class P4MMenu extends SherlockFragment implements View.OnClickListener {

	BadgeView badge;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_p4m_menu, container, false);
		// An entry added to the layout must also be added here and to onClick's switch before it
		// reacts to taps.
		int[] entries = { R.id.menuWszyscy, R.id.menuUlubione, R.id.menuOnline, R.id.menuLosowe, R.id.menuGoscie,
				R.id.menuWiadomosci, R.id.menuHydepark, R.id.menuLokale, R.id.menuGaleria, R.id.menuUstawienia,
				R.id.menuPremium, R.id.menuAbout };
		for (int id : entries) {
			v.findViewById(id).setOnClickListener(this);
		}
		StaticHelper.applyBoldFonts(v);
		badge = new BadgeView(getActivity(), v.findViewById(R.id.menuWiadomosci));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshBadges();
	}

	public void refreshBadges() {
		if (badge == null)
			return;
		// A count of zero or below hides the badge, including the -1 the count is reset to; a
		// count of 3 shows the text "3".
		if (ApiWrapper.unreadMessages < 1) {
			badge.hide();
		} else {
			badge.setText("" + ApiWrapper.unreadMessages);
			badge.show();
		}
	}

	@Override
	public void onClick(View v) {
		// The menu must sit inside Starter, because every branch below calls Starter's methods on
		// this cast.
		Starter starter = (Starter) getActivity();
		switch (v.getId()) {
		case R.id.menuWszyscy:
			showList(starter, NeighboursList.LIST_ALL);
			break;
		case R.id.menuUlubione:
			showList(starter, NeighboursList.LIST_FRIENDS);
			break;
		case R.id.menuOnline:
			showList(starter, NeighboursList.LIST_ONLINE);
			break;
		case R.id.menuLosowe:
			showList(starter, NeighboursList.LIST_RANDOM);
			break;
		case R.id.menuGoscie:
			showList(starter, NeighboursList.LIST_VISITORS);
			break;
		case R.id.menuWiadomosci:
			starter.switchContent(MessageList.newInstance(), false);
			break;
		case R.id.menuHydepark:
			starter.switchContent(Hydepark.newInstance(), false);
			break;
		case R.id.menuLokale:
			starter.switchContent(new LokaleList(), false);
			break;
		case R.id.menuGaleria:
			starter.switchContent(RandomGallery.newInstance(), false);
			break;
		case R.id.menuUstawienia:
			// Settings is started as an activity rather than swapped in as content, so the menu is
			// closed here before the activity starts.
			starter.getSlidingMenu().showContent();
			startActivity(new Intent(starter, SettingsContainer.class));
			break;
		case R.id.menuPremium:
			starter.switchContent(Premium.newInstance(), false);
			starter.changeTitle(R.string.premium);
			break;
		case R.id.menuAbout:
			starter.switchContent(About.newInstance(), false);
			break;
		}
	}

	/**
	 * The lists are one fragment: an open one only changes its query.
	 */
	private void showList(Starter starter, int list) {
		// This reuses whatever sits in content_frame. Going from the all list to the online list
		// only calls changeQuery and closes the menu. From any other screen, a new NeighboursList
		// is created for the chosen list.
		Fragment current = starter.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (current instanceof NeighboursList) {
			((NeighboursList) current).changeQuery(list);
			starter.getSlidingMenu().showContent();
		} else {
			starter.switchContent(NeighboursList.newInstance(list), false);
		}
	}
}
