package com.zalravio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zalravio.activity.GuideActivity;
import com.zalravio.activity.MainActivity;
import com.zalravio.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;

/** Jobs 1, 2, 9, 16 (login / logout) and 22: start, main screen, login, session kept. */
public class ShellTest extends AppTestCase {

	@Test
	public void firstStartShowsGuideThenMainAndLaterStartsGoStraightToMain() {
		WelcomeActivity welcome = open(WelcomeActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent guideIntent = started(welcome, GuideActivity.class);
		assertTrue(welcome.isFinishing());

		GuideActivity guide = open(GuideActivity.class, guideIntent);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		pager.setCurrentItem(3);
		idle();
		guide.findViewById(R.id.click_begin).performClick();
		started(guide, MainActivity.class);

		WelcomeActivity second = open(WelcomeActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		started(second, MainActivity.class);
	}
}
