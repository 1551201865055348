/**
 * Panel is a sprite whose behaviour for each lifecycle step and input path is chosen by the mode
 * byte fixed at construction. Every method switches on mode and either does mode-specific work or
 * falls back to the matching Engine routine with this panel. Shared state lives on
 * Engine.host.cursor: its settings (game mode, music, vibration, effects, option, records), its
 * handler list, its sound channel and its topPanel are read and written here. Pointer and key
 * input arrive through handleEvent and handleKey, become onTap and onKey, and those raise
 * onCommand numbers or send synthetic keys to the cursor. Things acquired in prepare and render,
 * such as the timer handler, the DelayedAction, the overlay visibility and the built choice
 * sprites, are released again in free.
 */
public class Panel extends Sprite {
  public int score;
  public int level;
  public Sprite leftPanel;
  public Sprite rightPanel;
  public byte mode;
  public Sprite[] slots;
  public int phase;
  public int delay;
  public Panel next;
  public ScrollHandler timer;
  public byte kind;
  public DelayedAction buffer;
  public Context context;
  public int slot;
  public int width;
  public int count;
  public Label origin;
  public Label offset;
  public Component target;
  public int weight;
  public int limit;
  public LabelView[] cells;
  public Sprite backdrop;
  public Sprite[] pieces;
  public byte tier;
  public boolean primed;
  public boolean enabled;
  public int index;
  public boolean done;
  public int rank;
  public int bonus;

  public boolean handleEvent(Component source, int event, int data) {
	// Mode 6 gives Engine the event first and only then checks for a choice sprite. Mode 4 defers
	// to Sprite. Mode 3 decodes pointer events. Every other mode goes straight to Engine.
	byte mode = this.mode;
	if (mode != 6) {
	  if (mode != 4) {
		if (mode != 3) {
		  return Engine.handleEvent(source, event, data, this);
		}
		// pointer coordinates are packed into the event data
		Engine.syncInput();
		// Bits 18 to 31 hold x and bits 4 to 17 hold y, each masked to 14 bits, so both lie in
		// 0..16383. For example, data = (100 << 18) | (50 << 4) gives tc = 100 and yc = 50.
		short tc = (short) (data >> 18 & 0x3fff);
		Engine.syncInput();
		short yc = (short) (data >> 4 & 0x3fff);
		boolean result;
		// Event -116 goes to onHold, which does nothing here, and -117 goes to onTap. Both report
		// the event as consumed.
		if (event == -116) {
		  onHold(tc, yc);
		  result = true;
		} else if (event == -117) {
		  onTap(tc, yc);
		  result = true;
		} else {
		  result = Engine.handleEvent(source, event, data, this);
		}
		return result;
	  }
	  return super.handleEvent(source, event, data);
	}
	// Only when Engine declines does the panel look at event -128 from a sprite that carries flag
	// 1 and sends data 1.
	boolean result = Engine.handleEvent(source, event, data, this);
	if (!result) {
	  switch (event) {
	  case -128:
		if (source instanceof Sprite && Engine.hasFlag(((Sprite) source).flags, (byte) 1) && data == 1) {
		  int option;
		  // Sprite values 101 to 105 map to options 10, 12, 13, 15 and 20, the same values
		  // onCommand stores for commands 101 to 105. Any other value gives option 1, which uses
		  // the children of option 12 through the default branch. For example, value 103 gives
		  // option 13, which reads children 20, 21 and 22.
		  switch (((Sprite) source).value) {
		  case 101:
			option = 10;
			break;
		  case 102:
			option = 12;
			break;
		  case 103:
			option = 13;
			break;
		  case 104:
			option = 15;
			break;
		  case 105:
			option = 20;
			break;
		  default:
			option = 1;
			break;
		  }
		  LabelView marks = (LabelView) Engine.child(5, context);
		  Label first;
		  Label nums;
		  Label tmp;
		  switch (option) {
		  case 10:
			first = (Label) Engine.child(8, context);
			nums = (Label) Engine.child(11, context);
			tmp = (Label) Engine.child(9, context);
			break;
		  case 12:
			first = (Label) Engine.child(12, context);
			nums = (Label) Engine.child(15, context);
			tmp = (Label) Engine.child(13, context);
			break;
		  case 13:
			first = (Label) Engine.child(20, context);
			nums = (Label) Engine.child(21, context);
			tmp = (Label) Engine.child(22, context);
			break;
		  case 15:
			first = (Label) Engine.child(24, context);
			nums = (Label) Engine.child(27, context);
			tmp = (Label) Engine.child(25, context);
			break;
		  case 20:
			first = (Label) Engine.child(36, context);
			nums = (Label) Engine.child(39, context);
			tmp = (Label) Engine.child(37, context);
			break;
		  default:
			first = (Label) Engine.child(12, context);
			nums = (Label) Engine.child(15, context);
			tmp = (Label) Engine.child(13, context);
			break;
		  }
		  // The slots array must hold at least two sprites. Each slot is assigned its label
		  // together with that slot sprite's current value, and nums is then written into the
		  // LabelView at child 5.
		  Engine.assignSlot(0, first, slots[0].value, this);
		  Engine.assignSlot(1, tmp, slots[1].value, this);
		  Engine.setText(nums, marks);
		  result = true;
		}
		break;
	  default:
		break;
	  }
	}
	return result;
  }

  public final boolean handleMessage(Component source, int event, int data) {
	boolean result;
	// Event -111 detaches the source from its parent, -110 dismisses this panel, -109 unwinds a
	// chain of panels and -108 tries to make this panel the top one. Any other event returns false
	// without calling Engine.
	switch (event) {
	case -111:
		Engine.setParent((Sprite) null, source);
		result = true;
		break;
	case -110:
		Engine.dismiss(this);
		result = true;
		break;
	case -109:
		{
	Panel nq;
	// Walks from source along next until it reaches this panel. Each link is cut before -111 is
	// posted to that panel with its former successor, so no panel in the chain still points
	// onward. This panel must be reachable from source through next, or the walk hits null.
	for (Panel incoming = (Panel) source; incoming != this; incoming = nq) {
	  nq = incoming.next;
	  incoming.next = null;
	  Engine.post((Component) incoming, -111, -1, (Component) nq);
	}
	result = true;
	break;
		}
	case -108:
		// A panel that still has a successor lets Engine handle the request. Otherwise -109 is
		// posted to the previous top panel with this panel passed last, this panel becomes
		// topPanel, panelTicks restarts at zero and state -3 is signalled.
		if (next != null) {
		  Engine.handleMessage(source, event, data, this);
		} else {
		  Cursor game = Engine.host.cursor;
		  Engine.post((Component) game.topPanel, -109, -1, (Component) this);
		  game.topPanel = this;
		  game.panelTicks = 0;
		  Engine.signalState(-3);
		}
		result = true;
		break;
	default:
		result = false;
		break;
	}
	return result;
  }

  public Panel(byte id, int x, int y, int w, int h, int dx, int dy, boolean wrap, int value1, int value2, int value3,
      int value4, int value5, boolean flag, int mode) {
	super(2);
	// mode is stored before Engine.init runs, so it is already set for any later switch in this
	// object.
	this.mode = (byte) mode;
	Engine.init(id, x, y, w, h, dx, dy, wrap, value1, value2, value3, value4, value5, this);
  }

  public Panel(byte id, int x, int y, int w, int h, int dx, int dy, boolean wrap, int value1, int value2, int value3,
      int mode) {
	super(2);
	this.mode = (byte) mode;
	// This shorter form calls the Engine.init overload that has a fixed 20 as its last value in
	// place of value4 and value5.
	Engine.init(id, x, y, w, h, dx, dy, wrap, value1, value2, value3, 20, this);
  }

  public void tick(int time, int delta) {
	switch (mode) {
	case 0:
		// At tier 3 the timer is added to the cursor handlers on every tick.
		if (tier == 3) {
		  Engine.addHandler(this.timer, Engine.host.cursor.handlers);
		}
		// When tier is not 6 and the timer has stopped at position 13700 or beyond, it is rewound
		// and marked finished, and command 3 fires. That tick returns without Engine.tick.
		if (tier != 6 && this.timer != null && !Engine.isActive(this.timer) && this.timer.position >= 13700) {
		  ScrollHandler timer = this.timer;
		  timer.position = 0;
		  timer.finished = true;
		  onCommand(3);
		  return;
		}
		Engine.tick(time, delta, this);
		return;
	case 3:
		// Only tiers 2 to 6 count down delay, which starts at 4500 in the single-id constructor.
		// Command 33 fires once, on the tick where delay reaches zero or below, because later
		// ticks fail the delay > 0 check. For example, a delta of 50 per tick fires on the 90th
		// tick.
		if (tier >= 2 && tier < 7 && delay > 0) {
		  delay -= delta;
		  if (delay <= 0) {
			onCommand(33);
		  }
		}
		Engine.tick(time, delta, this);
		return;
	case 4:
		super.tick(time, delta);
		return;
	case 7:
		Engine.tick(time, delta, this);
		return;
	default:
		Engine.tick(time, delta, this);
		return;
	}
  }

  public void clear() {
	Engine.clear((Component) this);
  }

  public void onTap(short tx, short ty) {
	// Outside mode 3, a tap may press left or right (keys 1 and 2) when both side panels exist. It
	// is then checked on its own against slots 0 and 1 (keys 13 and 14), so one tap can send two
	// keys. Each key is sent as a pair of calls with false and then true.
	if (mode != 3) {
	  if (leftPanel != null && rightPanel != null) {
		if (isHit(leftPanel, tx, ty)) {
		  Engine.sendKey(1, false, Engine.host.cursor);
		  Engine.sendKey(1, true, Engine.host.cursor);
		} else if (isHit(rightPanel, tx, ty)) {
		  Engine.sendKey(2, false, Engine.host.cursor);
		  Engine.sendKey(2, true, Engine.host.cursor);
		}
	  }
	  if (isHit(slots[0], tx, ty)) {
		Engine.sendKey(13, false, Engine.host.cursor);
		Engine.sendKey(13, true, Engine.host.cursor);
		return;
	  }
	  if (isHit(slots[1], tx, ty)) {
		Engine.sendKey(14, false, Engine.host.cursor);
		Engine.sendKey(14, true, Engine.host.cursor);
	  }
	  return;
	}
	// Mode 3 reacts only to the sprite at child 1 of the context, sending key 49.
	if (isHit((Sprite) Engine.child(1, context), tx, ty)) {
	  Engine.sendKey(49, false, Engine.host.cursor);
	  Engine.sendKey(49, true, Engine.host.cursor);
	}
  }

  public Panel(byte id, boolean primed, int mode) {
	super(2);
	this.mode = (byte) mode;
	Engine.init(id, this);
	// primed is set after Engine.init, so the constructor argument is the value that remains.
	this.primed = primed;
  }

  public Panel(byte id, int mode) {
	super(2);
	this.mode = (byte) mode;
	switch (mode) {
	case 0:
	case 1:
	case 8:
		Engine.init(id, this);
		return;
	case 2:
	case 5:
	case 6:
	case 7:
		Engine.init(id, this);
		return;
	case 3:
		Engine.init(id, this);
		// In mode 3, delay is a countdown that tick uses.
		delay = 4500;
		return;
	default:
		{
	// Modes outside the listed cases, mode 9 among them, reuse delay and phase as selectors rather
	// than times. delay is the game mode kept as 0, 1 or 2, with anything else clamped to 3. phase
	// is 0 for game modes 0 to 2 and 1 otherwise. For example, game mode 5 gives delay 3 and phase
	// 1. prepare and render read both values, and they read the three pieces allocated here.
	Engine.init(id, this);
	pieces = new Sprite[3];
	Engine settings = Engine.host.cursor.settings;
	int selection;
	switch (settings.gameMode) {
	case 0:
		selection = 0;
		break;
	case 1:
		selection = 1;
		break;
	case 2:
		selection = 2;
		break;
	default:
		selection = 3;
		break;
	}
	delay = selection;
	int page;
	switch (settings.gameMode) {
	case 0:
		page = 0;
		break;
	case 1:
		page = 0;
		break;
	case 2:
		page = 0;
		break;
	default:
		page = 1;
		break;
	}
	phase = page;
	return;
		}
	}
  }

  public void onHold(short tx, short ty) {}

  // the key entry of the engine: released is the opposite of onKey's pressed
  public boolean handleKey(int key, boolean released) {
	return onKey(key, !released);
  }

  // called once the screen is prepared, before it is shown
  public void activate() {}

  public void render() {
	switch (mode) {
	case 0:
	case 5:
		Engine.render(this);
		return;
	case 1:
		{
	Cursor game = Engine.host.cursor;
	// Mode 1 shows page 0 of the target. When kind is 20 and the session state is 0, the children
	// from index 6 onward each shift down one place, carrying size, position, text and value.
	Engine.select(0, false, (Sprite) this.target);
	if (this.kind == 20) {
	  game.scrollOffset = 0;
	  if (game.session.state == 0) {
		Sprite panel = (Sprite) this.target;
		int last = panel.childCount - 1;
		Sprite prevSprite = null;
		// With childCount 9, last is 8, so children 5 to 7 take the contents of 6 to 8, child 8 is
		// hidden and childCount becomes 8. childCount drops by one even when the loop never runs.
		// Each render in this state therefore removes one more entry.
		for (int i = 5; i < last; i++) {
		  Sprite toSprite = (Sprite) panel.children[i];
		  prevSprite = (Sprite) panel.children[i + 1];
		  LabelView toCover = (LabelView) Engine.childOf(0, toSprite);
		  LabelView prevCover = (LabelView) Engine.childOf(0, prevSprite);
		  Engine.setSize(prevCover.width, prevCover.height, toCover);
		  short[] tmpRect = Engine.getPosition(prevCover);
		  Engine.setPosition(tmpRect[0], tmpRect[1], toCover);
		  Engine.setText(new Label(prevCover.text), toCover);
		  toSprite.value = prevSprite.value;
		}
		if (prevSprite != null) {
		  Engine.setVisible(false, (Component) prevSprite);
		}
		panel.childCount = last;
	  }
	  Engine.render((Sprite) this.target);
	}
	Engine.render(this);
	return;
		}
	case 2:
		{
	Engine settings = Engine.host.cursor.settings;
	int musicIndex;
	// In every toggle, choice index 0 means on and 1 means off, matching how onCommand turns a
	// selection back into a setting. Items 1 to 4 of the target hold music, vibration, effects and
	// the option.
	if (settings.music) {
	  musicIndex = 0;
	} else {
	  musicIndex = 1;
	}
	Engine.select(musicIndex, false, (Sprite) Engine.childOf(1, Engine.itemAt(1, (Sprite) this.target)));
	Engine.sync(Engine.host.cursor.channel);
	int vibrationIndex;
	if (settings.vibration) {
	  vibrationIndex = 0;
	} else {
	  vibrationIndex = 1;
	}
	Engine.select(vibrationIndex, false, (Sprite) Engine.childOf(1, Engine.itemAt(2, (Sprite) this.target)));
	int effectsIndex;
	if (settings.effects) {
	  effectsIndex = 0;
	} else {
	  effectsIndex = 1;
	}
	Engine.select(effectsIndex, false, (Sprite) Engine.childOf(1, Engine.itemAt(3, (Sprite) this.target)));
	Engine.select(Engine.optionIndex(Engine.getOption(settings)), false,
	    (Sprite) Engine.childOf(1, Engine.itemAt(4, (Sprite) this.target)));
	int page = 0;
	// A primed panel disables children 6 and 7 and opens on page 1 instead of page 0.
	if (primed) {
	  Engine.setEnabled(false, (Sprite) Engine.child(6, context));
	  page = 1;
	  Engine.setEnabled(false, (Sprite) Engine.child(7, context));
	}
	Engine.select(page, false, (Sprite) this.target);
	Engine.render((Sprite) this.target);
	Engine.render(this);
	return;
		}
	case 3:
		{
	// Game modes 0, 1 and 2 pick title labels 11, 12 and 13 for the LabelView at child 8.
	int gameMode = Engine.host.cursor.settings.gameMode;
	int typenum = -1;
	switch (gameMode) {
	case 0:
		typenum = 11;
		break;
	case 1:
		typenum = 12;
		break;
	case 2:
		typenum = 13;
		break;
	default:
		break;
	}
	LabelView title = (LabelView) Engine.child(8, context);
	Engine.setText(new Label((Label) Engine.child(typenum, context)), title);
	Component above = (LabelView) Engine.child(8, context);
	Component below = (Sprite) Engine.child(7, context);
	// Child 7 is placed directly under the title. For example, a title at y 40 with height 30 puts
	// it at y 70.
	short top = above.y;
	short bottom = (short) (above.height + top);
	Engine.setPosition(below.x, bottom, below);
	this.timer = (ScrollHandler) Engine.child(6, context);
	// The timer registered here is removed again in free.
	Engine.addHandler(this.timer, Engine.host.cursor.handlers);
	LabelView hint = (LabelView) Engine.child(10, context);
	Engine.setSize(hint.lineWidths[0], hint.height, hint);
	Sprite bar = (Sprite) Engine.child(9, context);
	// Any DelayedAction left from an earlier render is detached first. Repeated renders therefore
	// keep a single 500 action on the bar, which free also detaches.
	if (this.buffer != null) {
	  Engine.attachAction(null, this.buffer);
	  this.buffer = null;
	}
	this.buffer = new DelayedAction(500);
	Engine.attachAction(bar, this.buffer);
	Engine.render(this);
	return;
		}
	case 6:
		{
	int option;
	// This is the inverse of the mapping in handleEvent: option values 10, 12, 13, 15 and 20
	// select rows 0 to 4. An unknown value selects row 0.
	switch (Engine.getOption(Engine.host.cursor.settings)) {
	case 10:
		option = 0;
		break;
	case 12:
		option = 1;
		break;
	case 13:
		option = 2;
		break;
	case 15:
		option = 3;
		break;
	case 20:
		option = 4;
		break;
	default:
		option = 0;
		break;
	}
	Engine.select(option, false, (Sprite) this.target);
	Engine.render(this);
	return;
		}
	case 7:
		{
	LabelView label = (LabelView) Engine.child(5, this.context);
	// An empty origin falls back to the label stored at child index bonus.
	if (Engine.length(this.origin.chars) > 0) {
	  Label dl = new Label();
	  Engine.copy(this.origin, dl);
	  Engine.prepareText(dl);
	  short w = label.width;
	  Typeface font = label.font;
	  // shorten the text with a trailing dot until it fits the label
	  if (Engine.textWidth(dl, font) > w) {
		Engine.shorten(dl);
		// If shortening leaves an empty first character, a space is appended instead of a dot.
		// Otherwise the character just before the trailing dot is deleted repeatedly, so the dot
		// stays last while the text narrows to the label width.
		if (dl.chars[0] == 0) {
		  Engine.append(Engine.label(" ").chars, dl);
		} else {
		  Engine.append(Engine.label(".").chars, dl);
		  for (int tw = Engine.textWidth(dl, font); tw > w; tw = Engine.textWidth(dl, font)) {
			Engine.delete(Engine.length(dl.chars) - 2, 1, dl);
		  }
		}
	  }
	  Engine.setText(dl, label);
	} else {
	  Engine.setText(new Label((Label) Engine.child(this.bonus, this.context)), label);
	}
	LabelView num = (LabelView) Engine.child(7, this.context);
	// An empty offset falls back to the label stored at child index limit.
	if (Engine.length(this.offset.chars) > 0) {
	  Label poff = new Label(this.offset);
	  Engine.prepareText(poff);
	  Engine.setText(poff, num);
	} else {
	  Engine.setText(new Label((Label) Engine.child(this.limit, this.context)), num);
	}
	Engine.select(this.delay, false, (Sprite) this.target);
	// The height is 19 per text line, so three lines make 57.
	Engine.setSize(num.width, (short) (num.lineCount * 19), num);
	Engine.render((Sprite) Engine.child(6, this.context));
	Engine.setVisible(this.primed, this.target);
	Sprite levelSprite = (Sprite) Engine.child(8, this.context);
	// The byte cast wraps level and slot into -128..127. For example, 200 is stored as -56.
	levelSprite.value = (short) ((byte) (this.level));
	Sprite slotSprite = (Sprite) Engine.child(9, this.context);
	slotSprite.value = (short) ((byte) (this.slot));
	// A primed panel sets two labels from children phase and width and centres the wider of them
	// in 168 pixels, with markers 21 pixels to each side. With w = 100, x0 = 34 - 21 = 13, and the
	// right marker goes at 13 + 100 + 21 = 134.
	if (this.primed) {
	  LabelView num0 = (LabelView) Engine.child(10, this.context);
	  Label lab0 = (Label) Engine.child(this.phase, this.context);
	  Typeface font = num0.font;
	  int w0 = Engine.textWidth(lab0, font);
	  Engine.setText(new Label(lab0), num0);
	  LabelView num1 = (LabelView) Engine.child(11, this.context);
	  Label lab1 = (Label) Engine.child(this.width, this.context);
	  int w1 = Engine.textWidth(lab1, font);
	  Engine.setText(new Label(lab1), num1);
	  int w = (w1 > w0 ? w1 : w0);
	  int sp = 21;
	  int x0 = (168 - w) / 2 - sp - 0;
	  Component l = (Sprite) Engine.child(13, this.context);
	  Engine.setPosition((short) (x0), l.y, l);
	  Component r = (Sprite) Engine.child(12, this.context);
	  Engine.setPosition((short) (x0 + w + sp + 0), r.y, r);
	}
	Engine.render(this);
	return;
		}
	case 8:
		{
	Engine z2 = Engine.host.cursor.settings;
	// records must have an entry for the current game mode, because its best record is read before
	// the mode is checked.
	Engine w = z2.records[z2.gameMode].best;
	switch (z2.gameMode) {
	case 0:
		{
	Label[] items = new Label[3];
	items[0] = new Label(w.score);
	items[1] = new Label(w.bonus);
	items[2] = new Label(w.total);
	// Game mode 0 shows score, bonus and total and highlights child 9 when newRecords[0] is set.
	if (z2.newRecords[0]) {
	  Engine.setHighlighted(true, (LabelView) Engine.child(9, this.context));
	}
	Engine.showScores(items, items.length, this);
	break;
		}
	case 1:
		{
	// Game mode 1 shows score and total and highlights child 8 when newRecords[3] is set.
	Label[] items = new Label[2];
	items[0] = new Label(w.score);
	items[1] = new Label(w.total);
	if (z2.newRecords[3]) {
	  Engine.setHighlighted(true, (LabelView) Engine.child(8, this.context));
	}
	Engine.showScores(items, items.length, this);
	Engine.render((Sprite) Engine.child(1, this.context));
	break;
		}
	case 2:
		{
	int ok;
	// In game mode 2, a negative best bonus swaps the header text at child 8 for the label at
	// child 9, and newRecords[5] highlights child 7.
	if (z2.records[z2.gameMode].best.bonus >= 0) {
	  ok = 1;
	} else {
	  ok = 0;
	}
	if (ok == 0) {
	  LabelView header = (LabelView) Engine.child(8, this.context);
	  Engine.setText((Label) Engine.child(9, this.context), header);
	}
	Label[] items = new Label[1];
	items[0] = Engine.label(w.entry);
	if (z2.newRecords[5]) {
	  Engine.setHighlighted(true, (LabelView) Engine.child(7, this.context));
	}
	Engine.showScores(items, items.length, this);
	Engine.render((Sprite) Engine.child(1, this.context));
	break;
		}
	default:
		break;
	}
	// Every game mode, including those with no scores shown, ends by clearing slot 1 and
	// rendering.
	Engine.assignSlot(1, null, 0, this);
	Engine.render(this);
	return;
		}
	default:
		{
	Engine.select(0, false, (Sprite) this.target);
	// For each of the three pieces, a bar whose type is neither 0 nor 17 gets one child per choice
	// that getChoices reports. The template slider is hidden and disabled.
	for (int i = 0; i < 3; i++) {
	  Sprite thisBar = (Sprite) Engine.childOf(1, this.pieces[i]);
	  byte code = thisBar.type;
	  if (code != 0 && code != 17) {
		Bitmap sub = Engine.getChoices(thisBar.type, this);
		if (sub != null) {
		  Label hsHeader = (Label) Engine.child(20, this.context);
		  Sprite barHouse = (Sprite) Engine.childOf(2, thisBar);
		  Sprite slider = (Sprite) Engine.childOf(0, barHouse);
		  LabelView cover = (LabelView) Engine.childOf(0, slider);
		  Engine.setVisible(false, (Component) slider);
		  Engine.setEnabled(false, slider);
		  Engine.setHighlighted(false, cover);
		  Typeface font = (Typeface) Engine.child(4, Engine.loadContext((byte) 0, true, Engine.host.cursor));
		  // Choice bodies are 70 by 19 and laid out in a row at x = 70 * j and y = 4, so three
		  // choices sit at 0, 70 and 140. A label id of -1 uses the header at child 20. Each body
		  // overwrites thisBar.children[j] and is detached again in free.
		  for (int j = 0; j < sub.count; j++) {
			Sprite body = new Sprite(1);
			Engine.setParent(barHouse, (Component) body);
			Engine.setPosition((short) (70 * j), (short) 4, body);
			Engine.setSize((short) 70, (short) 19, body);
			body.type = 8;
			int code2 = sub.labels[j];
			Label name;
			if (code2 == -1) {
			  name = new Label(hsHeader);
			} else {
			  name = new Label(code2);
			}
			new LabelView(body, font, name, 0, 0, 70, 27, (byte) 1, 3);
			Engine.setEnabled(true, body);
			thisBar.children[j] = body;
			if (thisBar.selected == j) {
			  Engine.setSelected(true, false, (Sprite) thisBar.children[thisBar.selected]);
			}
		  }
		  Engine.layout(thisBar);
		  Engine.updateBounds(thisBar);
		}
	  }
	  // Every bar ends up selecting its first entry, whether or not it was built here.
	  Engine.select(0, false, thisBar);
	}
	int lo = 0;
	int hi = 0;
	// delay, which holds the game mode from the constructor, shows only the piece at that index.
	// For example, delay 1 shows piece 1 and hides pieces 0 and 2. delay 3 leaves lo and hi at 0,
	// so all three pieces are hidden.
	switch (this.delay) {
	case 0:
		lo = 0;
		hi = 1;
		break;
	case 1:
		lo = 1;
		hi = 2;
		break;
	case 2:
		lo = 2;
		hi = 3;
		break;
	default:
		break;
	}
	Engine.select(lo, false, (Sprite) this.target);
	for (int i = 0; i < 3; i++) {
	  Sprite target = this.pieces[i];
	  if (i >= lo && i < hi) {
		Engine.setVisible(true, (Component) target);
		Engine.setEnabled(true, target);
	  } else {
		Engine.setVisible(false, (Component) target);
		Engine.setEnabled(false, target);
	  }
	}
	Sprite parent = (Sprite) this.target;
	Engine.layout(parent);
	Engine.updateBounds(parent);
	Engine.setPhase(1, this);
	Engine.render((Sprite) this.target);
	Engine.render(this);
	return;
		}
	}
  }

  public Panel(int mode) {
	super(2);
	this.mode = (byte) mode;
	// Only mode 6 runs Engine.init, with id 25. Other modes leave the object uninitialised by
	// Engine.
	if (mode != 6) {
	  return;
	}
	Engine.init((byte) 25, this);
  }

  public void prepare() {
	byte mode = this.mode;
	if (mode != 0) {
	  if (mode != 9) {
		Engine.prepare(this);
		return;
	  }
	  Engine.prepare(this);
	  // Mode 9 fills the pieces array allocated by the single-id constructor with children 7 to 9,
	  // before render reads them.
	  for (int i = 0; i < 3; i++) {
		this.pieces[i] = (Sprite) Engine.child(7 + i, this.context);
	  }
	  int typenum = 0;
	  // Phase 0 shows title 10, and any other phase falls back to child 0. Likewise, delay 0 to 2
	  // picks mode names 14 to 16, and delay 3 falls back to child 0.
	  switch (this.phase) {
	  case 0:
		typenum = 10;
		break;
	  default:
		break;
	  }
	  LabelView title = (LabelView) Engine.child(5, this.context);
	  Engine.setText(new Label((Label) Engine.child(typenum, this.context)), title);
	  typenum = 0;
	  switch (this.delay) {
	  case 0:
		typenum = 14;
		break;
	  case 1:
		typenum = 15;
		break;
	  case 2:
		typenum = 16;
		break;
	  default:
		break;
	  }
	  LabelView modeName = (LabelView) Engine.child(6, this.context);
	  Engine.setText(new Label((Label) Engine.child(typenum, this.context)), modeName);
	  return;
	}
	Engine.prepare(this);
	Cursor base = Engine.host.cursor;
	// Mode 0 hides the cursor overlay, which free shows again, takes its timer from child 1 and
	// starts track 2.
	if (base.overlay != null) {
	  Engine.setVisible(false, (Component) base.overlay);
	}
	this.timer = (ScrollHandler) Engine.child(1, this.context);
	Engine.play((byte) 2, Engine.host.cursor.channel);
	Component e = (Component) Engine.child(2, this.context);
	short[] rect = Engine.copyRect(Engine.boundsOf(e));
	// center vertically on a 320 pixel high screen
	rect[1] = (short) ((short) (Engine.HEIGHT - rect[3]) / 2);
	Engine.setBounds(rect, e);
  }

  public void free() {
	switch (mode) {
	case 0:
		{
	// Mode 0 undoes its prepare: it unregisters the timer and shows the overlay again.
	if (this.timer != null) {
	  Engine.removeHandler(this.timer, Engine.host.cursor.handlers);
	}
	Cursor base = Engine.host.cursor;
	if (base.overlay != null) {
	  Engine.setVisible(true, (Component) base.overlay);
	}
	Engine.free(this);
	return;
		}
	case 1:
	case 2:
	case 5:
	case 6:
	case 8:
		Engine.free(this);
		return;
	case 3:
		// Mode 3 undoes its render: it removes the timer handler and detaches the DelayedAction,
		// clearing buffer.
		if (this.timer != null) {
		  Engine.removeHandler(this.timer, Engine.host.cursor.handlers);
		}
		if (this.buffer != null) {
		  Engine.attachAction(null, this.buffer);
		  this.buffer = null;
		}
		Engine.free(this);
		return;
	case 7:
		Engine.free(this);
		return;
	default:
		// A panel without a backdrop returns here without releasing anything.
		if (this.backdrop == null) {
		  return;
		}
		Engine.invalidate((Component) Engine.host.cursor, Engine.host.cursor);
		// For each bar with a nonzero type, as many children as getChoices lists are detached.
		// Each child slot is cleared, and both the label and the body lose their parent.
		for (int k = 0; k < 3; k++) {
		  Sprite this2 = (Sprite) Engine.childOf(1, this.pieces[k]);
		  if (this2.type != 0) {
			byte code = this2.type;
			int len = 0;
			Bitmap pixels = Engine.getChoices(code, this);
			if (pixels != null) {
			  if (pixels.labels == null) {
				len = 0;
			  } else {
				len = pixels.labels.length;
			  }
			}
			for (int j = 0; j < len; j++) {
			  Sprite sprite = Engine.itemAt(j, this2);
			  this2.children[j] = null;
			  Engine.setParent(null, Engine.childOf(0, sprite));
			  Engine.setParent((Sprite) null, (Component) sprite);
			}
		  }
		}
		Engine.free(this);
		return;
	}
  }

  public boolean onKey(int key, boolean pressed) {
	byte mode = this.mode;
	// Mode 3 consumes a press of any digit as command 36 and passes every other key to Engine.
	if (mode != 0) {
	  if (mode != 3) {
		return Engine.onKey(key, pressed, this);
	  }
	  boolean handled = false;
	  // any digit key
	  if (pressed && key >= 48 && key <= 57) {
		onCommand(36);
		handled = true;
	  }
	  boolean result;
	  if (handled) {
		result = handled;
	  } else {
		result = Engine.onKey(key, pressed, this);
	  }
	  return result;
	}
	boolean result;
	// In mode 0 every press is consumed. When the timer has reached 7200, the press fires command
	// 3, earlier than the 13700 at which tick ends on its own. Releases go to Engine.
	if (pressed) {
	  if (this.timer != null && this.timer.position >= 7200) {
		onCommand(3);
	  }
	  result = true;
	} else {
	  result = Engine.onKey(key, pressed, this);
	}
	return result;
  }

  public boolean onCommand(int command) {
	byte mode = this.mode;
	if (mode != 6) {
	  if (mode != 9) {
		if (mode != 2) {
		  return Engine.onCommand(command, this);
		}
		// Mode 2 reads a choice from the target and writes it to the settings: command 13 for
		// music (item 1), 14 for the option (item 4), 15 for vibration (item 2) and 17 for effects
		// (item 3). Unrecognised commands mark the cursor dirty and go to Engine. Recognised ones
		// return true without setting dirty.
		Cursor game = Engine.host.cursor;
		int handled = 1;
		Channel channel = Engine.host.cursor.channel;
		switch (command) {
		case 13:
			{
		int selected = ((Sprite) Engine.childOf(1, Engine.itemAt(1, (Sprite) target))).selected;
		Engine settings = game.settings;
		boolean on;
		if (selected == 0) {
		  on = true;
		} else {
		  on = false;
		}
		settings.music = on;
		// Turning music on starts track 0, and turning it off stops the channel's current track.
		if (game.settings.music) {
		  Engine.play((byte) 0, channel);
		  break;
		}
		Engine.stop(channel.track);
		break;
			}
		case 14:
			{
		int selected = ((Sprite) Engine.childOf(1, Engine.itemAt(4, (Sprite) target))).selected;
		Engine settings = game.settings;
		Engine.setOption(Engine.optionAt(selected), settings);
		break;
			}
		case 15:
			{
		int selected = ((Sprite) Engine.childOf(1, Engine.itemAt(2, (Sprite) target))).selected;
		Engine settings = game.settings;
		boolean on;
		if (selected == 0) {
		  on = true;
		} else {
		  on = false;
		}
		settings.vibration = on;
		// Turning vibration on stops the channel track and vibrates for 750. Turning it off stops
		// the track that soundTrack returns.
		if (game.settings.vibration) {
		  Engine.stop(channel.track);
		  Engine.vibrate(750);
		  break;
		}
		Engine.stop(Engine.soundTrack());
		break;
			}
		case 17:
			{
		int selected = ((Sprite) Engine.childOf(1, Engine.itemAt(3, (Sprite) target))).selected;
		Engine settings = game.settings;
		boolean on;
		if (selected == 0) {
		  on = true;
		} else {
		  on = false;
		}
		settings.effects = on;
		break;
			}
		default:
			game.dirty = true;
			handled = 0;
			break;
		}
		boolean result;
		if (handled == 0) {
		  result = Engine.onCommand(command, this);
		} else {
		  result = true;
		}
		return result;
	  }
	  // In mode 9, commands 33 and 48 on a primed panel set phase 0 and mark it done before Engine
	  // sees them. Command 33 returns true whatever Engine does. Command 41 only primes the panel
	  // and skips Engine.
	  boolean result = true;
	  switch (command) {
	  case 33:
		  if (this.primed) {
			Engine.setPhase(0, this);
			this.done = true;
		  }
		  Engine.onCommand(33, this);
		  break;
	  case 41:
		  this.primed = true;
		  break;
	  case 48:
		  if (this.primed) {
			Engine.setPhase(0, this);
			this.done = true;
		  }
		  result = Engine.onCommand(command, this);
		  break;
	  default:
		  result = Engine.onCommand(command, this);
		  break;
	  }
	  return result;
	}
	// In mode 6, Engine gets the command first. Only if it declines are commands 101 to 116 turned
	// into an option value, stored in settings, marked dirty and followed by navigation target 4.
	// Other commands return false.
	boolean result = Engine.onCommand(command, this);
	if (!result) {
	  result = true;
	  int tile = 12;
	  switch (command) {
	  case 101:
		tile = 10;
		break;
	  case 102:
		tile = 12;
		break;
	  case 103:
		tile = 13;
		break;
	  case 104:
		tile = 15;
		break;
	  case 105:
		tile = 20;
		break;
	  case 106:
		tile = 21;
		break;
	  case 107:
		tile = 8234;
		break;
	  case 108:
		tile = 4138;
		break;
	  case 109:
		tile = 32;
		break;
	  case 110:
		tile = 27;
		break;
	  case 111:
		tile = 31;
		break;
	  case 112:
		tile = 29;
		break;
	  case 113:
		tile = 30;
		break;
	  case 114:
		tile = 4126;
		break;
	  case 115:
		tile = 4109;
		break;
	  case 116:
		tile = 8;
		break;
	  default:
		result = false;
		break;
	  }
	  if (result) {
		Cursor base = Engine.host.cursor;
		Engine.setOption((short) tile, base.settings);
		base.dirty = true;
		Engine.navigate(4, base);
	  }
	}
	return result;
  }

  /**
   * Tests the element's exact bounds with no padding.
   */
  public boolean isHit(Component e, short x, short y) {
	if (mode != 3) {
	  return hitTestOffset(e, x, y, 0, 0, 0, 0);
	}
	return hitTestOffset(e, x, y, 0, 0, 0, 0);
  }

  /**
   * Returns false for a null element. The offsets widen the box: it starts offLeft left of the
   * element's screen x and grows by offLeft + offRight. For example, screen x 10, width 50 and
   * offsets of 5 on both sides give a box from x 5 with width 60.
   */
  public boolean hitTestOffset(Component e, short x, short y, int offTop, int offBottom, int offLeft, int offRight) {
	if (e != null) {
	  short[] rect = Engine.copyRect(Engine.boundsOf(e));
	  if (Engine.contains(
		  (short) (Engine.screenX(e) - offLeft),
		  (short) (Engine.screenY(e) - offTop),
		  (short) (rect[2] + offLeft + offRight),
		  (short) (rect[3] + offTop + offBottom),
		  x,
		  y)) {
		return true;
	  }
	}
	return false;
  }
}
