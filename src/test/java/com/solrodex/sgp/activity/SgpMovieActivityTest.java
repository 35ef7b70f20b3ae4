/*
 * SgpMovieActivity turns the "play_file" extra into a raw resource URI and plays it in its
 * VideoView; no real playback happens, so the test fires the completion listener by hand to reach
 * the next screen. With a "request_code" extra a tap finishes the movie without starting anything.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.solrodex.AppTest;
import com.solrodex.sgp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The movie screen: a movie by name, then on to the game; started from the web game, a touch ends it.
 */
public class SgpMovieActivityTest extends AppTest {

	@Test
	public void theMovieByNamePlaysThenTheGameStarts() throws Exception {
		Intent intent = new Intent(context, SgpMovieActivity.class).putExtra("play_file", "op");
		Activity movie = Robolectric.buildActivity(SgpMovieActivity.class, intent).setup().get();
		VideoView video = (VideoView) movie.findViewById(R.id.SgpVideoView);
		// The path is the package URI plus the id of R.raw.op, so "op" names the raw resource.
		assertEquals("android.resource://com.solrodex.smap/" + R.raw.op, shadowOf(video).getVideoPath());

		// Completion is driven by hand; the activity's listener is given a null player.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(SgpWebviewActivity.class.getName(), next(movie).getComponent().getClassName());
		assertTrue(movie.isFinishing());
	}

	@Test
	public void fromTheWebGameATouchEndsTheMovie() {
		Intent intent = new Intent(context, SgpMovieActivity.class).putExtra("request_code", 1).putExtra("play_file", "op");
		Activity movie = Robolectric.buildActivity(SgpMovieActivity.class, intent).setup().get();
		// The tap reaches the video only if it takes ACTION_DOWN; finishing with no next screen
		// shows this path returns to the caller.
		tap(movie.findViewById(R.id.SgpVideoView));
		assertTrue(movie.isFinishing());
		assertNull(shadowOf(movie).getNextStartedActivity());
	}
}
