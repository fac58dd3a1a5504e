import javax.microedition.lcdui.Graphics;

/**
 * An actor of the game world (player, characters, objects, cursor, arrows) and, as static members,
 * the table that all actors share: the loaded sprite images, the player and the other actors the
 * game points at, the rooms and zones of the map, and the state of the current interaction.
 * Positions are world units of 1/16 pixel: (posX + GameState.cameraX - offsetX) >> 4 is the
 * screen x of an actor.
 */
public final class Sprite2
{
	// ---- Sprite images: the character parts and images, index = image number (GameState.loadImage) ----
	public static Sprite[] images = new Sprite[70];
	/** Darkening of the actors' images, 0 (day) to 255 (night); see setFade. */
	public static int fade;
	/** setFade is called from the clock while this is set: once command 218 picks a light schedule. */
	public static boolean fadeActive;

	// ---- Actors the game points at ----
	public static Sprite2 player, activeSprite;
	public static int playerId, activeId, activeIndex = -1, focusId = -1, targetId = -1;
	/** Ids of the character actors (type 4) in the order they were made; characterCount of them. */
	public static int[] characterIds = new int[70];
	public static int characterCount;
	/** The actors' mode (the game tests 0 to 6), the action of the target and its state. */
	public static int mode, action, actionState, alertTimer;
	/**
	 * What the player may do: 1 allows moving, running, talking, the menu, jumping, actions. Moving
	 * and actions start allowed, as screen 25's confirm puts them back.
	 */
	public static int allowMove = 1, allowRun, allowTalk, allowMenu, allowJump, allowAction = 1;
	/**
	 * syncPending: a use of the target waits for the player to walk beside it; ready: the player is
	 * there (ScreenRenderer.updateMessages then runs the use and clears syncPending).
	 */
	public static boolean ready, syncPending, lockedPreset;
	/** True once tickAll finds no actor still walking to a target. */
	public static boolean sceneDone;
	/** Flags of the 70 character parts while the look is edited. */
	public static boolean[] partFlags = new boolean[70];

	// ---- The object being used: its record (ScreenRenderer.loadObjectInfo) and cooldown ----
	public static int slot, stamp, objectId, flagA, flagB, flagC, cooldownBase, cooldownBonus;
	// ---- A pending move of the active actor and its event ----
	public static int hasTarget, targetSlot, moveCount, waitTicks, speedBonus, maxSteps, pendingEvent;
	/** Index of the actor whose target marker is drawn next frame, -1 for none. */
	public static int pendingTarget = -1;
	public static int[][] pathCache = new int[60][];
	public static int pathCount;
	/** Walking speed (world units per update) of the player and of the other actors. */
	public static int primarySpeed = 32, secondarySpeed = 32, secondaryDelay;
	public static int primaryChoice, secondaryChoice, secondaryChoiceExtra;

	// ---- Map: camera presets, rooms (3840 by 4352 units from their corner) and camera zones ----
	public static int[] presetIds = new int[0], presetX = new int[0], presetY = new int[0];
	public static int[] roomX = new int[32], roomY = new int[32], roomCenterX = new int[32], roomCenterY = new int[32], roomType = new int[32];
	public static int roomCount;
	public static int[] zoneMinX = new int[16], zoneMinY = new int[16], zoneMaxX = new int[16], zoneMaxY = new int[16];
	public static int scrollX, scrollY;

	/** Entries of params: 28 holds 3 while a script holds the actor's frame (no animation). */
	static final int PARAMS = 40, HOLD = 28, DIRECTIONS = 4;

	// ---- The actor ----
	public int id, type, index, imageIndex, palette, layer, category, groupId, side, mood, attributeBits;
	/** Position, drawing origin (world units) and the pixel offset of its marker. */
	public int posX, posY, offsetX, offsetY, drawOffX, drawOffY, markX, markY;
	/** Where it was last painted, in pixels. */
	public int cellX, cellY;
	/** The actor's values: the spec it was made from (below), then what scripts keep, e.g. 12 its character. */
	public int[] params;
	/** Points to walk to, x and y pairs in world units, from pathStep on; null when standing. */
	public int[] target;
	public int pathStep;
	public int currentAction, anim, frame, frameTime, direction, facing, baseAction, baseDirection;
	/** Animation ticks that one update counts (1: the image's own speed, 2: twice as fast). */
	public int animSpeed = 1;
	public boolean stopped, hidden, paused, highlighted, drawn, interacting;

	/**
	 * spec: 0 image, 1 type, 2 x and 3 y in pixels, 4 action, 5 id, 6 direction, 7 palette, 8 layer
	 * (missing entries are 0); it is also the start of params. index is the actor's serial number.
	 */
	public Sprite2(int[] spec, int index)
	{
		params = new int[Math.max(PARAMS, spec.length)];
		System.arraycopy(spec, 0, params, 0, spec.length);
		this.index = index;
		imageIndex = params[0];
		type = params[1];
		posX = params[2] << 4;
		posY = params[3] << 4;
		id = params[5];
		direction = baseDirection = params[6];
		palette = params[7];
		layer = params[8];
		setAction(baseAction = params[4]);
		if (type == 4 && characterCount < characterIds.length)
			characterIds[characterCount++] = id;
	}

	// ---- Actions and animation ----

	/** Starts action a: its animation is a * 4 + the direction, from its first frame. */
	public void setAction(int a)
	{
		currentAction = a;
		setAnimation(a * DIRECTIONS + direction);
	}

	/** Starts action a facing direction dir and at frame f; -1 leaves the direction or frame as is. */
	public void setAction(int a, int dir, int f)
	{
		if (dir >= 0)
			setDirection(dir);
		setAction(a);
		if (f >= 0)
			setFrame(f);
	}

	public void setAnimation(int a)
	{
		anim = a;
		frame = 0;
		frameTime = 0;
	}

	/**
	 * Turns to direction d (0 left, 1 up, 2 right, 3 down) in the same action; left and right set
	 * facing, 1 drawing the image mirrored (images face left).
	 */
	public void setDirection(int d)
	{
		direction = d;
		if (d == 0 || d == 2)
			facing = d >> 1;
		anim = currentAction * DIRECTIONS + d;
	}

	public void setFrame(int f)
	{
		frame = f;
		frameTime = 0;
	}

	/** The image the actor draws with, or null while it is not loaded. */
	Sprite image()
	{
		return imageIndex >= 0 && imageIndex < images.length ? images[imageIndex] : null;
	}

	/** The image frame shown now: step `frame` of the current animation, or frame `frame` if it has none. */
	int currentFrame(Sprite s)
	{
		int length = s.animCount() > 0 ? s.animLength(anim % s.animCount()) : 0;
		return length > 0 ? s.animFrame(anim % s.animCount(), frame % length) : frame;
	}

	// ---- Movement ----

	/** Walks to (x, y), world units. */
	public void moveTo(int x, int y)
	{
		target = new int[] { x, y };
		pathStep = 0;
		stopped = false;
		sceneDone = false;
	}

	public void moveToX(int x)
	{
		moveTo(x, target != null && pathStep * 2 + 1 < target.length ? target[pathStep * 2 + 1] : posY);
	}

	public void moveToY(int y)
	{
		moveTo(target != null && pathStep * 2 < target.length ? target[pathStep * 2] : posX, y);
	}

	/**
	 * One step toward the current target point; at the last point the actor stands again in its
	 * base action. A blocked step ends the walk.
	 */
	void step()
	{
		if (target == null || stopped)
			return;
		if (pathStep * 2 + 1 >= target.length)
			pathStep = 0;
		int speed = Math.max(1, this == player ? primarySpeed + speedBonus : secondarySpeed);
		int dx = target[pathStep * 2] - posX, dy = target[pathStep * 2 + 1] - posY;
		int nx = posX + Math.max(-speed, Math.min(speed, dx)), ny = posY + Math.max(-speed, Math.min(speed, dy));
		if (!canMoveTo(nx, ny, false)) {
			target = null;
		} else {
			if (Math.abs(dx) >= Math.abs(dy) && dx != 0)
				setDirection(dx < 0 ? 0 : 2);
			else if (dy != 0)
				setDirection(dy < 0 ? 1 : 3);
			posX = nx;
			posY = ny;
			if (posX == target[pathStep * 2] && posY == target[pathStep * 2 + 1] && ++pathStep * 2 >= target.length)
				target = null;
		}
		if (target == null) {
			pathStep = 0;
			setAction(baseAction);
			// a walk mode (params 15 = 3) gives back the mode that params 16 kept
			if (params[15] == 3)
				params[15] = params[16];
		}
	}

	/**
	 * One frame of the actor: it walks a step and its animation moves on (not while a script holds
	 * its frame). paused skips one update: the help screen sets it every frame it shows.
	 */
	public void update()
	{
		if (paused) {
			paused = false;
			return;
		}
		step();
		Sprite s = image();
		if (s == null || params[HOLD] == 3 || s.animCount() == 0)
			return;
		int animation = anim % s.animCount(), length = s.animLength(animation);
		if (length > 0 && (frameTime += animSpeed) >= s.animTicks(animation, frame % length)) {
			frameTime = 0;
			frame = (frame + 1) % length;
		}
	}

	/** Whether the actor shows on the 240 x 320 screen. */
	public boolean isVisible()
	{
		Sprite s = image();
		if (hidden || s == null)
			return false;
		int f = currentFrame(s);
		if (f < 0 || f >= s.frameCount)
			return false;
		int x = (posX + GameState.cameraX - offsetX >> 4) - s.originX[f], y = (posY + GameState.cameraY - offsetY >> 4) - s.originY[f];
		return x < GameState.screenWidth && y < GameState.screenHeight && x + s.frameW[f] > 0 && y + s.frameH[f] > 0;
	}

	/** Draws the current frame at the actor's position less the camera; cellX, cellY keep where. */
	public void paint(Graphics g)
	{
		Sprite s = image();
		cellX = posX + GameState.cameraX - offsetX >> 4;
		cellY = posY + GameState.cameraY - offsetY >> 4;
		if (hidden || s == null)
			return;
		s.setPalette(palette);
		s.paintFrame(g, currentFrame(s), cellX, cellY, facing, 0, 0);
	}

	/** Draws frame f of the actor's image in palette pal at screen x, y (portraits in dialogs and menus). */
	public void paint(Graphics g, int f, int pal, int x, int y)
	{
		Sprite s = image();
		if (s == null)
			return;
		s.setPalette(pal);
		s.paintFrame(g, f, x, y, 0, 0, 0);
		s.setPalette(palette);
	}

	/** Copies the 10 look bytes look[off..off+9] into params 0-9. */
	public void applyLook(byte[] look, int off)
	{
		for (int i = 0; i < 10; i++)
			params[i] = look[off + i];
	}

	// ---- The table ----

	/** A new empty image table. */
	public static void initTable()
	{
		images = new Sprite[70];
	}

	/** Forgets the actors that the table points at: characters, the active actor, focus and targets. */
	public static void clearTable()
	{
		characterCount = 0;
		activeSprite = null;
		activeId = 0;
		activeIndex = -1;
		focusId = -1;
		pendingTarget = -1;
		sceneDone = false;
	}

	/**
	 * Loads image i (GameState.loadImage). Character parts take their palette from the player's
	 * look (params, or saveData before there is a player): parts 28-32 and 50-54 color byte 3,
	 * 33-44 and 55-64 byte 5, 45-49 and 65-69 byte 7, each plus byte 1 * 16; other images palette 0.
	 */
	public static void loadPart(int i)
	{
		int colorByte = i < 50 ? (i < 33 ? 3 : i < 45 ? 5 : 7) : (i < 55 ? 3 : i < 65 ? 5 : 7);
		int pal = i < 28 ? 0 : player != null ? player.params[colorByte] + player.params[1] * 16 : GameState.saveData[colorByte] + GameState.saveData[1] * 16;
		GameState.loadImage(i, pal);
		if (images[i] != null)
			images[i].setShade(fade);
	}

	/** Sets the darkening of all images (0 day to 255 night). */
	public static void setFade(int f)
	{
		fade = f;
		for (int i = 0; i < images.length; i++)
			if (images[i] != null)
				images[i].setShade(f);
	}

	/** The direction keys, directions 0 to 3: 4 or left, 2 or up, 6 or right, 8 or down. */
	static final int[] WALK_KEYS = { 32784, 16388, 65600, 131328 };

	/**
	 * Updates every actor of GameState.actors, one frame. On the game screen (0) with input on, the
	 * standing player first takes the keys (control).
	 */
	public static void updateAll()
	{
		if (GameState.stateVars[0] == 0 && GameState.inputEnabled && player != null && player.target == null && !syncPending)
			control();
		for (int i = 0; GameState.actors != null && i < GameState.actors.length; i++)
			if (GameState.actors[i] != null)
				GameState.actors[i].update();
		ready = syncPending && player.target == null;
	}

	/**
	 * The player's keys: a direction key (held) walks one step that way where canMoveTo allows
	 * and allowMove is 1; the nearest person (type 4) or object (types 1, 2, 5 and 8, whose names
	 * the HUD shows) in front of the player is the target (targetId, its marker pendingTarget) and
	 * the focused actor (focusId, whose status the HUD draws); 5 or fire uses it: the player walks
	 * beside it (ScreenRenderer.setPathTo), and on arrival ScreenRenderer.updateMessages runs its
	 * event (params 23, command 161) and, for a person (followUpFlag), the follow-up that opens the
	 * action menu.
	 */
	static void control()
	{
		int keys = GameState.keysHeld | GameState.keysPressed, dir = 0;
		while (dir < DIRECTIONS && (keys & WALK_KEYS[dir]) == 0)
			dir++;
		if (dir < DIRECTIONS && allowMove == 1) {
			player.setDirection(dir);
			if (player.currentAction != 3)
				player.setAction(3);
			// a step of (dir - 1) % 2 in x and (dir - 2) % 2 in y: left -1, 0; up 0, -1; right 1, 0; down 0, 1
			int x = player.posX + (dir - 1) % 2 * primarySpeed, y = player.posY + (dir - 2) % 2 * primarySpeed;
			if (canMoveTo(x, y, true)) {
				player.posX = x;
				player.posY = y;
			}
		} else if (player.currentAction == 3) {
			player.setAction(player.baseAction);
		}
		int dx = (player.direction - 1) % 2, dy = (player.direction - 2) % 2;
		Sprite2 near = null;
		pendingTarget = -1;
		for (int i = 0; i < GameState.stateVars[3]; i++) {
			Sprite2 actor = GameState.actors[i];
			if (actor != null && actor != player && !actor.hidden && (actor.type == 4 || actor.type == 1 || actor.type == 2 || actor.type == 5 || actor.type == 8)
					&& (actor.posX - player.posX) * dx + (actor.posY - player.posY) * dy > 0
					&& (near == null || ScreenRenderer.distanceSq(actor.posX, actor.posY, player.posX, player.posY) < ScreenRenderer.distanceSq(near.posX, near.posY, player.posX, player.posY))) {
				near = actor;
				pendingTarget = i;
			}
		}
		targetId = focusId = near == null ? -1 : near.id;
		if (near != null && (GameState.keysPressed & 0x40020) != 0) {
			ScreenRenderer.setPathTo(near, player.direction);
			pendingEvent = near.params[23];
			GameState.followUpFlag = near.type == 4 ? 1 : 0;
			syncPending = true;
		}
	}

	/** Moves every walking actor one step; sceneDone tells whether all of them have arrived. */
	public static void tickAll()
	{
		sceneDone = true;
		for (int i = 0; GameState.actors != null && i < GameState.actors.length; i++) {
			Sprite2 actor = GameState.actors[i];
			if (actor != null && actor.target != null && !actor.stopped) {
				actor.step();
				sceneDone &= actor.target == null;
			}
		}
	}

	/**
	 * Whether an actor may stand at world point (x, y): on the map (x and y not negative) and, with
	 * objects true, off every shown object (category 1), which takes one tile of 32 by 16 pixels
	 * right of and above its position.
	 */
	public static boolean canMoveTo(int x, int y, boolean objects)
	{
		boolean free = x >= 0 && y >= 0;
		for (int i = 0; free && objects && GameState.actors != null && i < GameState.actors.length; i++) {
			Sprite2 actor = GameState.actors[i];
			if (actor != null && actor.category == 1 && !actor.hidden)
				free = !(x >= actor.posX && x < actor.posX + (32 << 4) && y <= actor.posY && y > actor.posY - (16 << 4));
		}
		return free;
	}

	/** Whether point (x, y) lies in the rectangle r = {x, y, width, height}. */
	public static boolean contains(int x, int y, int[] r)
	{
		return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
	}
}
