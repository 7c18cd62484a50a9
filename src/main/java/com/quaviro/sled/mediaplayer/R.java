package com.quaviro.sled.mediaplayer;

public final class R
{
	public static final class style
	{
		public static final int MediaController_SeekBar = 0x7f0b00cb, MediaController_Text = 0x7f0b00cc;
	}
	public static final class layout
	{
		public static final int mediacontroller = 0x7f0301ce;
	}
	public static final class id
	{
		public static final int mediacontroller_file_name = 0x7f0f052b, mediacontroller_play_pause = 0x7f0f0527, mediacontroller_seekbar = 0x7f0f052a, mediacontroller_time_current = 0x7f0f0528, mediacontroller_time_total = 0x7f0f0529;
	}
	public static final class drawable
	{
		public static final int ic_launcher = 0x7f020590, mediacontroller_bg = 0x7f02069f, mediacontroller_pause01 = 0x7f0206a0, mediacontroller_pause02 = 0x7f0206a1, mediacontroller_pause_button = 0x7f0206a2, mediacontroller_play01 = 0x7f0206a3, mediacontroller_play02 = 0x7f0206a4, mediacontroller_play_button = 0x7f0206a5, mediacontroller_seekbar01 = 0x7f0206a6, mediacontroller_seekbar02 = 0x7f0206a7, scrubber_control_disabled_holo = 0x7f02074e, scrubber_control_focused_holo = 0x7f02074f, scrubber_control_normal_holo = 0x7f020750, scrubber_control_pressed_holo = 0x7f020751, scrubber_control_selector_holo = 0x7f020752, scrubber_primary_holo = 0x7f020753, scrubber_progress_horizontal_holo_dark = 0x7f020754, scrubber_secondary_holo = 0x7f020755, scrubber_track_holo_dark = 0x7f020756;
	}
}
