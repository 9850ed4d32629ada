/*
 * Shows a chat viewer with five channel tabs, a list of word-wrapped messages for the active tab,
 * up and down scroll arrows and an optional popup menu of actions on the selected message's
 * player. paint draws the screen and registers touch areas: tab i as 1000+i, message n as 3000+n,
 * and the arrows as 0 and 1. update reads the tab and message areas back through
 * Formulas.pollPressedId and pollClickedId. paint also clamps selectedIndex, moves scrollOffset
 * and sets selectedMessage, so key handling and the menu act on the state the last paint left.
 * buildMenu fills menuTitle and channelType, which runMenuAction reads once update sees a
 * confirmed choice; activeTab is static and shared by every panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 聊天界面 - 支持多频道切换、消息列表、私聊/组队快捷操作
 */
public final class ChatPanel {

	
	// ===== 实例字段 =====
	/** 父界面引用 */
	private Display2 canvas;
	/** 操作菜单 */
	private ChoiceMenu popupMenu;
	/** 当前选中索引 */
	public int selectedIndex;
	/** 当前选中的消息 */
	public ChatMessage selectedMessage = null;
	/** 菜单标题 */
	public String menuTitle = "菜单";
	/** 发言类型 */
	public int channelType = 0;

	// ===== 频道标签 =====
	public static final String[] tabNames = {
		"综", "私", "队", "帮", "系"
	};
	/** 频道对应的消息过滤ID */
	public static final int[] tabChannels = {
		0, -8, -5, -3, -7
	};
	/** 当前激活的频道标签索引 */
	public static int activeTab = 0;
	/** 消息列表滚动偏移 */
	public int scrollOffset;
	
	
	/**
	 * Passes false to ChatMessage.markUnread for the given filter id; the combined channel 0 is
	 * not passed itself but as the two ids -1 and -2. paint calls this every frame for the active
	 * tab.
	 */
	private static void setChannelFilter(int channel) {
		switch (channel) {
			case 0:
				ChatMessage.markUnread(-1, false);
				ChatMessage.markUnread(-2, false);
				break;
			default :
				ChatMessage.markUnread(channel, false);
				break;
		}
	}

	/** 构造方法 - 保存父界面 */
	public ChatPanel(Display2 canvas) {
		// The canvas is the screen that openParentScreen and the menu actions switch to.
		this.canvas = canvas;
	}

	/** 绘制 - 绘制频道标签、消息列表、滚动按钮、操作菜单 */
	public final void paint(Graphics g) {
		Formulas.drawPanel(g, 0, 0, GameState.screenWidth, 11, false, "");
		g.setColor(0);
		// Centres the title: x is half the screen width left after the text width, y is half the
		// gap between icon 2's height and the font height.
		g.drawString("查看消息", (GameState.screenWidth - Display2.font.stringWidth("查看消息")) / 2, (GameState.iconSet.iconHeight(2) - Display2.fontHeight) / 2, 20);
		g.fillRect(0, GameState.iconSet.iconHeight(2), GameState.screenWidth, GameState.screenHeight - GameState.iconSet.iconHeight(2));
		// The caller's clip is saved here and restored at the end of paint, since paint changes it
		// twice.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		int y = 0;
		int tabY = Display2.contentBottom - 3;
		// Each of the five tabs gets an equal share of the width minus a 2-pixel gap; for a
		// 240-pixel screen, (240 - 2) / 5 - 2 = 45, and tab i starts at tabStartX + 47 * i.
		int tabWidth = (GameState.screenWidth - 2) / tabNames.length - 2;
		int tabStartX = 1;
		int excess = 0;
		// excess is the room left right of the active tab with a 7-pixel margin; only when it is
		// negative are all tabs shifted left by that amount.
		if ((excess = GameState.screenWidth - (activeTab + 1) * tabWidth - 2 - 5) < 0) {
			tabStartX += excess;
		}
		int selectedChannel = tabChannels[activeTab];
		setChannelFilter(selectedChannel);
		int tabHeight = GameState.iconSet.iconHeight(72);
		for (int i = 0; i < tabNames.length; ++i) {
			if (i != activeTab) {
				// An inactive tab whose ChatMessage.countOf count is above zero blinks: the parity
				// of frameTime / 5 switches it between a style drawn with an extra colour argument
				// and the normal style. countOf takes the tab index, not the channel id.
				if (ChatMessage.countOf(i) > 0) {
					if (GameState.frameTime / 5L % 2L == 0L) {
						Formulas.drawTab(g, tabStartX + (tabWidth + 2) * i, tabY, tabWidth, false, 16777215);
					} else {
						Formulas.drawTab(g, tabStartX + (tabWidth + 2) * i, tabY, tabWidth, i == activeTab);
					}
				} else {
					Formulas.drawTab(g, tabStartX + (tabWidth + 2) * i, tabY, tabWidth, i == activeTab);
				}
			} else {
				Formulas.drawTab(g, tabStartX + (tabWidth + 2) * i, tabY, tabWidth, i == activeTab);
			}
			g.setColor(0);
			if (i == activeTab) {
				// Labels are single characters, so starting half a character width left of the tab
				// centre centres them; the active label goes through drawHighlightText.
				GameState.drawHighlightText(g, tabNames[i], tabStartX + (tabWidth + 2) * i + tabWidth / 2 - Display2.charWidth / 2, tabY + (tabHeight - Display2.fontHeight) / 2, 20, 16640638);
			} else {
				g.drawString(tabNames[i], tabStartX + (tabWidth + 2) * i + tabWidth / 2 - Display2.charWidth / 2, tabY + (tabHeight - Display2.fontHeight) / 2, 20);
			}
			// Touch area id 1000 + i; update turns a click on it back into activeTab = i.
			Formulas.registerArea(1000 + i, tabStartX + (tabWidth + 2) * i, tabY, tabWidth, GameState.iconSet.iconHeight(72));
		}
		// The list starts under the tabs, icon 2's height plus 5 pixels below tabY.
		int messageY = tabY + (GameState.iconSet.iconHeight(2) + 5);
		int startY = messageY;
		Vector messages = ChatMessage.listFor(ChatMessage.tabForFilter(tabChannels[activeTab]), true);
		int messageCount = messages.size();
		// Keeps the selection on the last message when the list has shrunk: selectedIndex 7 with 5
		// messages becomes 4. An empty list leaves it unchanged.
		if (selectedIndex >= messageCount && messageCount > 0) {
			selectedIndex = messageCount - 1;
		}
		boolean scrollable = false;
		// Messages are clipped between the list top and clipBottom, which leaves icon 36's height
		// free at the bottom of the screen.
		g.setClip(0, messageY, GameState.screenWidth, GameState.screenHeight - GameState.iconSet.iconHeight(36) - messageY);
		int clipBottom = GameState.screenHeight - GameState.iconSet.iconHeight(36);
		int index = this.scrollOffset;
		while (index < messageCount) {
			ChatMessage message;
			String [] lines = Formulas.wrapText((message = (ChatMessage)messages.elementAt(index)).toString(), 
					GameState.screenWidth - 10 - 10, Display2.font);
			// selectedMessage is set only here, when the selected message is one the loop reaches;
			// its outline spans all its wrapped lines even when fewer are drawn.
			if (selectedIndex == index) {
				this.selectedMessage = message;
				g.setColor(8947848);
				g.drawRect(5, messageY, GameState.screenWidth - 5 - 5, Display2.lineHeight * lines.length);
			}
			g.setColor(message.getColors()[1]);
			int lineRows = 0;
			int blockStartY = messageY;
			int j = 0;
			int chatMessageDrawHeight;
			for (; j < lines.length; ++j) {
				
				// Once a line would start at or below clipBottom, setting j to lines.length ends
				// the loop, so lineRows stays below lines.length for a cut message.
				if (messageY >= clipBottom) {  // 检查是否超出底部
					j = lines.length;
				} else {
					g.drawString(lines[j], 9, messageY + (Display2.lineHeight - Display2.fontHeight) / 2, 20);
					messageY += Display2.lineHeight;
					++lineRows;
				}
			}
			// The touch area is cut to the visible part: with lineHeight 14, three drawn rows give
			// 42, but a block starting 20 pixels above clipBottom keeps only 20.
			if ((chatMessageDrawHeight = Display2.lineHeight * lineRows) > clipBottom - blockStartY) {
				chatMessageDrawHeight = clipBottom - blockStartY;
			}
			// Touch area id 3000 + index; update maps the range 3000 to 3999 back to
			// selectedIndex.
			Formulas.registerArea(3000 + index, 5, blockStartY, GameState.screenWidth - 5 - 5, chatMessageDrawHeight);
			// The list overflowed (this message is cut or not drawn at all), so the down button is
			// shown. If the selection is at or below the cut-off message, scroll by one. This
			// repeats frame by frame until the selection fits.
			if (messageY > clipBottom || lineRows < lines.length) {
				scrollable = true;
				if (selectedIndex >= index) {
					this.scrollOffset++;
				}
				break;
			}
			++index;
		}
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		int iconWidth = GameState.iconSet.iconWidth(65);
		int iconHeight = GameState.iconSet.iconHeight(65);
		// The up arrow appears only when the list is scrolled, just above the first message,
		// registered as area 0 with a 4-pixel margin on each side.
		if (this.scrollOffset != 0) {
			int scrollButtonX = 5 + GameState.screenWidth / 2 - iconWidth / 2;
			int scrollButtonY = startY - iconHeight - 1;
			GameState.iconSet.drawIcon(g, 65, scrollButtonX, scrollButtonY, 20);
			Formulas.registerArea(0, scrollButtonX - 4, scrollButtonY - 4, iconWidth + 8, iconHeight + 8);
		}
		// The down arrow appears when the loop broke on an overflowing message and is registered
		// as area 1 near the screen bottom.
		if (scrollable) {
			int scrollDownX = 5 + GameState.screenWidth / 2 - iconWidth / 2;
			int scrollDownY = GameState.screenHeight - iconHeight - 6;
			GameState.iconSet.drawIcon(g, 64, scrollDownX, scrollDownY, 20);
			Formulas.registerArea(1, scrollDownX - 4, scrollDownY - 4, iconWidth + 8, iconHeight + 8);
		}
		Formulas.drawOverlay(g, true, true);
		// The popup is painted last so it lies over the list and the overlay.
		if (popupMenu != null) {
			popupMenu.paint(g);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** 解析 "|%" 之后以 '&' 分隔、每项以 '*' 分隔的附加数据 */
	public static final Vector parseAttachments(String s) {
		
		// Attachments exist only when the first '%' sits right after the first '|' and that '|' is
		// not at position 0. For "ab|%x*1&y*2", firstPipe is 2 and percent 3, so text is
		// "x*1&y*2"; it is split on '&' and each part on '*' with Formulas.split, each resulting
		// array becoming one element. Any other input returns null.
		int firstPipe = s.indexOf('|');
		int percent = s.indexOf('%');
		if (firstPipe > 0 && percent > 0 && percent-1==firstPipe) {
			Vector v = new Vector();
			String [] fields = null;
			String text = s.substring(percent+1, s.length());
			String [] parts = Formulas.split(text, '&');
			for (int i=0; i<parts.length; i++) {
				fields = Formulas.split(parts[i], '*');
				v.addElement(fields);
			}
			return v;
		}
		return null; 
	}

	/** 更新 - 更新菜单轮询点击 消息项轮询点击 标签页轮询点击 按键处理 */
	public final void update() {
		
		int id;
		
		// An open menu is updated first; when it finishes, the choice is read only if it was
		// confirmed, and popupMenu is cleared before the action runs. The rest of update still
		// runs while a menu is open.
		if (popupMenu != null) {
			popupMenu.update();
			if (popupMenu.finished) {
				String val = null;
				if (popupMenu.confirmed) {
					val = (String) popupMenu.choices[popupMenu.selectedIndex];
				}
				popupMenu = null;
				if (val != null) {
					runMenuAction(val);
				}
			}
		}
		// A press on a message area only moves the selection; a click also sets bit 0x40000 in
		// GameState.eventFlags.
		if ((id = Formulas.pollPressedId()) >= 3000 && id < 4000) {
			this.selectedIndex = id - 3000;
		}
		if ((id = Formulas.pollClickedId()) >= 3000 && id < 4000) {
			this.selectedIndex = id - 3000;
			GameState.eventFlags |= 0x40000L;
		}
		else if (id >= 1000 && id < 2000) {
			activeTab = id - 1000;
			this.selectedIndex = 0;
			this.scrollOffset = 0;
			this.selectedMessage = null;
		}
		// Keys are tested in this order and only the first pressed one is handled. This key raises
		// selectedIndex with no upper bound here; the next paint clamps it to the list.
		if (GameState.checkKey(1, true)) {
			this.selectedIndex++;
			return;
		}
		else if (GameState.checkKey(2, true)) {
			previousTab();
			return;
		}
		else if (GameState.checkKey(3, true)) {
			nextTab();
			return;
		}
		else if (GameState.checkKey(0, true)) {
			scrollUp();
			return;
		}
		else if (GameState.checkKey(4, true) || GameState.checkKey(9, true)) {
			// Key 4 or key 9 opens the action menu.
			buildMenu();
			return;
		}
		else if (GameState.checkKey(10, true)) {
			leaveChat();
			return;
		}
		else if (GameState.checkKey(11, true)) {
			openParentScreen();
			return;
		}
		else if (GameState.checkKey(22, true)) {
			exitChat();
			return;
		}
	}

	/** 切换到上一个频道标签 */
	public final boolean previousTab() {
		// Wrapping from the first tab to the last resets scrollOffset and selectedMessage too.
		--activeTab;
		this.selectedIndex = 0;
		// Stepping back from tab 0 gives -1, which wraps to the last tab, 4.
		if (activeTab < 0) {
			activeTab = tabNames.length - 1;
		}
		this.scrollOffset = 0;
		this.selectedMessage = null;
		return true;
	}

	/** 打开父界面 */
	public final boolean openParentScreen() {
		// The guard keeps a screen change that is already pending from being replaced; true is
		// returned either way.
		if (!GameState.screenChangePending) {
			GameState.nextScreen = canvas;
			canvas.switchTo(false);
			GameState.screenChangePending = true;
		}
		return true;
	}

	/** 切换到下一个频道标签 */
	public final boolean nextTab() {
		// Wrapping from the last tab back to 0 resets them too, the same as in previousTab.
		++activeTab;
		this.selectedIndex = 0;
		if (activeTab >= tabNames.length) {
			activeTab = 0;
		}
		this.scrollOffset = 0;
		this.selectedMessage = null;
		return true;
	}

	/** 离开聊天界面 */
	public final boolean leaveChat() {
		// Resets the UI, clears chat channel 0 through ChatMessage.clearChannel and sets a null
		// display; exitChat does exactly the same.
		GameState.resetUi();
		ChatMessage.clearChannel(0);
		GameState.setDisplay(null);
		return true;
	}

	/** 退出聊天界面 */
	public final boolean exitChat() {
		GameState.resetUi();
		ChatMessage.clearChannel(0);
		GameState.setDisplay(null);
		return true;
	}

	/** 向上滚动消息列表 */
	public final boolean scrollUp() {
		// Moves the selection up, stopping at 0, and pulls scrollOffset with it once the selection
		// goes above the first drawn message: selectedIndex 3 with scrollOffset 3 becomes 2 and 2.
		if (this.selectedIndex > 0) {
			--this.selectedIndex;
		}
		if (this.selectedIndex < this.scrollOffset && this.selectedIndex >= 0) {
			this.scrollOffset = this.selectedIndex;
		}
		return true;
	}

	/** 执行菜单操作 - 悄悄话/加好友/屏蔽/邀请/观察等 */
	public final void runMenuAction(String menuText) {
		
		int playerId;
		
		// menuText must equal one of the strings buildMenu adds; the 悄悄话 item passes menuTitle,
		// the name buildMenu chose, to the parent screen.
		if (menuText.equals("悄悄话")) {
			GameState.nextScreen = canvas;
			canvas.switchTo(true, menuTitle);
			GameState.screenChangePending = true;
		}
		else if (menuText.equals("频道发言")) {
			// channelType comes from the buildMenu call that offered this item and is handed on
			// through GameState.pendingChannel.
			GameState.nextScreen = canvas;
			GameState.pendingChannel = channelType;
			canvas.switchTo(false);
			GameState.screenChangePending = true;
		}
		else if (menuText.equals("加为好友")) {
			// This and the next action both send request 0x57 with menuTitle as the name; they
			// differ only in the first byte, 1 here and 2 there.
			GameState.sendRequest((short)0x57, 
					new Object[] {Byte.valueOf((byte)1), menuTitle, new Byte((byte)1) }, false, false);
			ChatMessage.addSystemMessage("添加好友请求已发出");
		}
		else if (menuText.equals("屏蔽此人")) {
			GameState.sendRequest((short)0x57,
					new Object[] {Byte.valueOf((byte)2), menuTitle, new Byte((byte)1) }, false, false);
			ChatMessage.addSystemMessage("屏蔽玩家请求已发出");
		}
		else if (menuText.equals("邀请入帮")) {
			GameState.sendRequest((short)0x84, new Object[] 
					{menuTitle, Byte.valueOf((byte)4) }, false, false);
			ChatMessage.addSystemMessage("邀请玩家入帮请求已发出");
		}
		else if (menuText.equals("观察")) {
			// The target id is chosen as in buildMenu, falling back to ownerId; selectedMessage
			// must be set, which buildMenu requires before offering this item.
			playerId = this.selectedMessage.senderId;
			if (playerId == GameState.player.teamId || playerId < 0) {
				playerId = this.selectedMessage.ownerId;
			}
			// The id travels through Settings under "ui_parameter" before the "ui_viewequip" event
			// is sent.
			Settings.put("ui_parameter", String.valueOf(playerId));
			UiEventSender.send("ui_viewequip", true);
		}
		else if (menuText.equals("邀请入队")) {
			playerId = this.selectedMessage.senderId;
			if (playerId == GameState.player.teamId || playerId < 0) {
				playerId = this.selectedMessage.ownerId;
			}
			// Request 0x28 carries GameState.partyId, 0, an empty string and the chosen player id.
			GameState.sendRequest((short)0x28,
					new Object[] {
			new Integer(GameState.partyId), new Integer(0),
			"", new Integer(playerId) 
			},
			false, false
		);
			ChatMessage.addSystemMessage("邀请请求已发出");
		}
	}

	/**
	 * 构建操作菜单 - 根据当前频道类型和选中消息构建可用操作列表
	 */
	public final void buildMenu() {
		Vector items = new Vector();
		// menuTitle starts as null so the default title is used when no name is found.
		this.menuTitle = null;
		if (this.selectedMessage != null) {
			int playerId = this.selectedMessage.senderId;
			this.menuTitle = selectedMessage.title;
			// When the sender id is the player's own teamId or negative, the owner's id and name
			// are used instead.
			if (playerId == GameState.player.teamId || playerId < 0) {
				playerId = this.selectedMessage.ownerId;
				this.menuTitle = this.selectedMessage.ownerName;
			}
			// Player actions are offered only for a positive id other than the player's teamId;
			// friends and blocked are looked up by Integer id, so an existing entry hides that
			// action.
			if (playerId != GameState.player.teamId && playerId > 0) {
				items.addElement("悄悄话");
				if (GameState.friends.get(new Integer(playerId)) == null) {
					items.addElement("加为好友");
				}
				if (GameState.blocked.get(new Integer(playerId)) == null) {
					items.addElement("屏蔽此人");
				}
				items.addElement("观察");
				// Guild invitation needs guildRank of at least 2; team invitation needs autoMode.
				if (GameState.player.labelInfo.guildRank >= 2) {
					items.addElement("邀请入帮");
				}
				if (GameState.autoMode) {
					items.addElement("邀请入队");
				}
			}
		}
		// At most one 频道发言 item is added for the active channel: -5 needs autoMode and sets
		// channelType 3, -3 needs a non-empty guild name and sets 2, and 0 always adds it with the
		// selected message's reply channel or 0. Other channels add nothing, and channelType keeps
		// its earlier value.
		switch (tabChannels[activeTab]) {
			case -5: {
				if (GameState.autoMode) {
					items.addElement("频道发言");
					this.channelType = 3;
				}
				break;
			}
			case -3: {
				if (!GameState.player.labelInfo.guildName.equals("")) {
					items.addElement("频道发言");
					this.channelType = 2;
				}
				break;
			}
			case 0: {
				items.addElement("频道发言");
				if (this.selectedMessage != null) {
					this.channelType = this.selectedMessage.replyChannel();
				}
				else {
					this.channelType = 0;
				}
				break;
			}
		}
		if (this.menuTitle == null) {
			this.menuTitle = "菜单";
		}
		String [] choices = new String[items.size()];
		items.copyInto(choices);
		// No menu opens without items, for example on channel -7 with no message selected.
		if (choices.length > 0) {
			this.popupMenu = new ChoiceMenu(this.menuTitle, choices, null, -1, -1, 0, (byte)1,
					(byte)1, 1, true, 0, 0);
			GameState.refreshMenus();
		}
	}
}
