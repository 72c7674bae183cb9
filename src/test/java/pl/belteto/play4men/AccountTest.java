package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.belteto.play4men.settings.SettingsContainer;
import pl.belteto.play4men.settings.SettingsProfile;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void boot() throws Exception {
		AppHost.boot();
	}

	/** J2: register on the Register screen, Starter restarts and opens the profile editor. */
	@Test
	public void registerOpensProfileEditor() throws Exception {
		AppHost.start();
		SettingsContainer reg = AppHost.follow();
		reg.findViewById(R.id.registerBtnRegister).performClick();
		assertTrue(AppHost.waitFor(() -> reg.isFinishing()));
		UserData u = UserData.getInstance();
		assertTrue(u.profileId > 100);
		assertEquals(u.secureString, reg.getSharedPreferences("P4Muser", 0).getString("secureString", null));
		assertTrue(u.secureString.length() > 0);

		Starter starter = AppHost.follow();
		SettingsContainer editor = AppHost.follow();
		AppHost.waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) != null);
		assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) instanceof SettingsProfile);
		assertTrue(starter.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NeighboursList);
	}
}
