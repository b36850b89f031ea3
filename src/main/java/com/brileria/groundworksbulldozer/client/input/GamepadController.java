/*
 * Keeps one SDL gamepad open at a time, opening the first listed device on demand and closing it
 * once it disconnects. poll must run each frame before button queries: it refreshes the current,
 * previous and just-pressed arrays that isButtonDown and consumeButtonClick read. Axis, trigger
 * and rumble calls use the open handle directly and return neutral values when none is open.
 */
package com.brileria.groundworksbulldozer.client.input;

import static org.lwjgl.sdl.SDLGamepad.*;
import static org.lwjgl.sdl.SDLStdinc.SDL_free;

import java.nio.IntBuffer;

/**
 * Xbox / SDL gamepad bridge.
 */
public final class GamepadController {
	private static final float DEFAULT_DEADZONE = 0.12f;

	private static long activeGamepad = 0L;
	private static int activeInstanceId = -1;
	private static String activeGamepadName = "";

	private static final boolean[] PREV_BUTTONS = new boolean[SDL_GAMEPAD_BUTTON_COUNT];
	private static final boolean[] CURR_BUTTONS = new boolean[SDL_GAMEPAD_BUTTON_COUNT];
	private static final boolean[] JUST_PRESSED = new boolean[SDL_GAMEPAD_BUTTON_COUNT];

	private GamepadController() {}

	/**
	 * Polls the first connected Xbox/SDL gamepad.
	 * @return {@code true} if a gamepad is connected and its button state was refreshed.
	 */
	public static boolean poll() {
		if (!ensureGamepadOpen()) {
			// Because previous state is cleared, a button still held when a pad is next found
			// reads as a fresh press.
			clearState();
			return false;
		}

		SDL_UpdateGamepads();
		if (!SDL_GamepadConnected(activeGamepad)) {
			closeActiveGamepad();
			clearState();
			return false;
		}

		for (int i = 0; i < SDL_GAMEPAD_BUTTON_COUNT; i++) {
			boolean down = SDL_GetGamepadButton(activeGamepad, i);
			CURR_BUTTONS[i] = down;
			// A press is flagged only on the poll where the button goes from up to down, until
			// consumed or the next poll.
			JUST_PRESSED[i] = down && !PREV_BUTTONS[i];
			PREV_BUTTONS[i] = down;
		}
		return true;
	}

	public static boolean isConnected() {
		return activeGamepad != 0L;
	}

	public static String getGamepadName() {
		return activeGamepadName;
	}

	private static boolean ensureGamepadOpen() {
		if (activeGamepad != 0L && SDL_GamepadConnected(activeGamepad)) {
			return true;
		}
		closeActiveGamepad();
		if (!SDL_HasGamepad()) {
			return false;
		}

		IntBuffer ids = SDL_GetGamepads();
		if (ids == null || ids.remaining() == 0) {
			SDL_free(ids);
			return false;
		}

		int instanceId = ids.get(0);
		SDL_free(ids);
		long handle = SDL_OpenGamepad(instanceId);
		if (handle == 0L) {
			return false;
		}

		activeGamepad = handle;
		activeInstanceId = instanceId;
		String name = SDL_GetGamepadName(handle);
		activeGamepadName = name != null && !name.isBlank() ? name : "Xbox / SDL Gamepad";
		return true;
	}

	private static void closeActiveGamepad() {
		if (activeGamepad != 0L) {
			SDL_CloseGamepad(activeGamepad);
			activeGamepad = 0L;
			activeInstanceId = -1;
			activeGamepadName = "";
		}
	}

	private static void clearState() {
		for (int i = 0; i < SDL_GAMEPAD_BUTTON_COUNT; i++) {
			PREV_BUTTONS[i] = false;
			CURR_BUTTONS[i] = false;
			JUST_PRESSED[i] = false;
		}
	}

	public static float getAxis(int axisId) {
		return getAxis(axisId, DEFAULT_DEADZONE);
	}

	public static float getAxis(int axisId, float deadzone) {
		if (activeGamepad == 0L) {
			return 0f;
		}

		short rawShort = SDL_GetGamepadAxis(activeGamepad, axisId);
		// Dividing negatives by 32768 and positives by 32767 maps both ends of the signed 16-bit
		// range to exactly -1 and 1.
		float raw = rawShort < 0 ? rawShort / 32768f : rawShort / 32767f;
		if (Math.abs(raw) <= deadzone) {
			return 0f;
		}

		// Rescale past the deadzone, then blend linear and quadratic response
		float sign = Math.signum(raw);
		float normalized = (Math.abs(raw) - deadzone) / (1f - deadzone);
		// With deadzone 0.12, raw 0.56 rescales to 0.5 and returns 0.25 + 0.125 = 0.375; full
		// deflection still returns 1.
		return sign * (0.5f * normalized + 0.5f * normalized * normalized);
	}

	public static float getTrigger(int triggerAxisId) {
		if (activeGamepad == 0L) {
			return 0f;
		}

		short rawShort = SDL_GetGamepadAxis(activeGamepad, triggerAxisId);
		if (rawShort <= 0) {
			return 0f;
		}

		float normalized = rawShort / 32767f;
		if (normalized <= DEFAULT_DEADZONE) {
			return 0f;
		}
		// Linear rescale past the deadzone, so 0.56 gives 0.5.
		return (normalized - DEFAULT_DEADZONE) / (1f - DEFAULT_DEADZONE);
	}

	public static boolean isButtonDown(int buttonId) {
		return buttonId >= 0 && buttonId < SDL_GAMEPAD_BUTTON_COUNT && CURR_BUTTONS[buttonId];
	}

	public static boolean consumeButtonClick(int buttonId) {
		if (buttonId < 0 || buttonId >= SDL_GAMEPAD_BUTTON_COUNT) {
			return false;
		}
		boolean pressed = JUST_PRESSED[buttonId];
		// Reading clears the flag, so only the first caller per press sees true.
		JUST_PRESSED[buttonId] = false;
		return pressed;
	}

	public static boolean rumble(float lowFreqRumble, float highFreqRumble, int durationMs) {
		if (activeGamepad == 0L) {
			return false;
		}
		// Strengths are clamped to 0..1 and scaled to 0..65535; narrowing keeps the low 16 bits,
		// so 1.0 becomes short -1, bit pattern 0xFFFF.
		short low = (short) (Math.clamp(lowFreqRumble, 0f, 1f) * 0xFFFF);
		short high = (short) (Math.clamp(highFreqRumble, 0f, 1f) * 0xFFFF);
		return SDL_RumbleGamepad(activeGamepad, low, high, durationMs);
	}
}
