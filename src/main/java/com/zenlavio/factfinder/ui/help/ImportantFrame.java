/*
 * A small shooter game in a fixed-size frame, with rotating thank-you credits shown below it. A
 * timer fires every 100 ms and hands each step to BlueSwingUtilities.invokeNowOrWait, which
 * advances the shared tick counter, steps ImportantPanel while the game is not over, and every 40
 * ticks shows the next credit. The panel moves the player on arrow keys, moves the shot, spawns
 * and moves Invaders, and paints everything; painting itself also moves the stars and grows or
 * shrinks the explosion. An Invader reaching the player's row while overlapping the player ends
 * the game, and spawn rate and speed rise with tick. removeNotify cancels the timer.
 */
package com.zenlavio.factfinder.ui.help;

import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.ui.map.render.AppCenterNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Annotation;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.SerializableImage;
import com.zenlavio.util.BlueTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportantFrame extends BlueFrame {
	/**
	 * Each entry is a name and title pair; updateThanksTo shows an empty title as a single space
	 * so the label is not left empty.
	 */
	private static final String[][] Credits = new String[][] {
		{"Alex A", "Master of Bug Avoidance"},
		{"Blake B", "Wearer of Jackets"},
		{"Casey C", "Dongle Dispenser"},
		{"Dana D", "She Who Must Not Be Angered"},
		{"Ellis E", "CTO of Bluestore and Affiliates"},
		{"Frankie F", "Captain Qwerty"},
		{"Gale G", "Ballin' and Installin'"},
		{"Harper H", "The Beige Ninja"},
		{"Indy I", "Inhabitor of Altitude"},
		{"Jordan J","The Why, Why, Why, Why, Why Guy"},
		{"Kai K", "What, Me Worry?"},
		{"Lane L", "The Snake Wrangler"},
		{"Morgan M", "Bug Sharp Shooter"},
	    {"Noel N", "Support Samurai"},
	    {"Oakley O", "The Mile-High Guy"},
	    {"Parker P", "The Great Shizapotamus!"},
	    {"Quinn Q", "The New Guy"},
		{"Reese R", ""},
		{"Sage S", ""},
		{"Taylor T", ""},
		{"Uma U", ""},
		{"Val V", ""},
		{"Wren W", ""},
		{"Xan X", ""},
		{"Yael Y", ""},
		{"Zion Z", ""},
		{"Arden AA", ""},
		{"Bailey BB", ""},
		{"Cameron CC", ""},
		{"Drew DD", ""},
		{"Emery EE", ""},
		{"Finley FF", ""},
		{"Gray GG", ""},
		{"Hayden HH", ""},
	};
	private static final int DefaultWidth = 400;
	private static final int DefaultHeight = 300;
	/**
	 * Pixels the player moves per key press.
	 */
	private static final int MovePlayerBy = 10;
	private static final int InvaderMoveByPerTick = 1;
	private static final int PlayerSize = 32;
	private static final int InvaderSize = 32;
	/**
	 * Difficulty steps every 100 ticks, which is every 10 seconds at the 100 ms timer period.
	 */
	private static final int DifficultyIncreasesEveryNTicks = 100;
	private static final int FireRechargePeriod = 15;
	/**
	 * Sentinel stored in fireX and fireY while no shot is in flight.
	 */
	private static final int NotFiring = -1;
	private static final int FireSpeed = 25;
	private static final int FireSize = 11;
	private static final int DefaultExplosionDiameterChangeRate = 2;
	private final BlueTimer timer;
	private final Random random = new Random();
	private Set<Invader> invaders = new HashSet<Invader>();
	public Set<Point> starField = new HashSet<Point>();
	/**
	 * An explosionX of -1 means no explosion is showing.
	 */
	private int explosionX = -1;
	private int explosionY = -1;
	private int explosionDiameter;
	private int explosionDiameterChangeRate = DefaultExplosionDiameterChangeRate;
	private ImportantPanel panel;
	public int score;
	private boolean gameOver;
	private int tick = 0;
	/**
	 * Copying into a new ArrayList means the shuffle reorders the copy and leaves the static
	 * Credits array in its declared order.
	 */
	private ArrayList<String[]> shuffledCredits = new ArrayList<String[]>(Arrays.asList(Credits));
	private int thanksToIndex = 0;
	private JLabel thanksTo;
	private JLabel thanksTitle;
	
	public ImportantFrame() {
		super("Thanks!");
		setResizable(false);
		Collections.shuffle(shuffledCredits);
		panel = new ImportantPanel();
		BlueSwingUtilities.setAllSizes(panel, new Dimension(DefaultWidth, DefaultHeight));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		thanksTo = new JLabel();
		thanksTo.setFont(thanksTo.getFont().deriveFont(14f).deriveFont(Font.BOLD));
		thanksTitle = new JLabel();
		thanksTitle.setFont(thanksTitle.getFont().deriveFont(12f).deriveFont(Font.BOLD));
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(thanksTo, BorderLayout.NORTH);
		southPanel.add(thanksTitle, BorderLayout.SOUTH);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		// Called before the timer starts so the first credit shows right away.
		updateThanksTo();
		panel.setFocusable(true);
		for(int i=0;i<120;i++) {
			starField.add(new Point(random.nextInt(DefaultWidth), random.nextInt(DefaultHeight)));
		}
		timer = new BlueTimer("important timer");
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				BlueSwingUtilities.invokeNowOrWait(new Runnable() {
					@Override
					public void run() {
						tick++;
						if(!gameOver) {
							panel.tick();
						}
						// Every 40 ticks, i.e. every 4 seconds, the credit line advances.
						if(tick %40 == 0) {
							updateThanksTo();
						}
					}
				});
			}
		}, 0, 100);
	}

	private void updateThanksTo() {
		String[] namePair = shuffledCredits.get(thanksToIndex);
		thanksTo.setText("Thanks to "+namePair[0]);
		thanksTitle.setText(namePair[1].length() > 0 ? namePair[1] : " ");
		thanksToIndex ++;
		// The index wraps, so the credits cycle through the shuffled order without end.
		thanksToIndex %= shuffledCredits.size();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Stops the timer once the frame leaves the display, so ticks no longer run against a dead
		// window.
		timer.cancel();
	}
	
	/**
	 * Gives 1 pixel per tick for ticks 0 to 99, 2 for 100 to 199, 3 for 200 to 299, and so on.
	 */
	private int speed(int tick) {
		return InvaderMoveByPerTick*(1 + tick / DifficultyIncreasesEveryNTicks);
	}

	private int invaderFrequency(int tick) {
		// Spawn odds are 1 in this value per tick: 30 at the start, 28 from tick 100, reaching the
		// floor of 1 from tick 1500.
		return Math.max(30 - 2*(tick/DifficultyIncreasesEveryNTicks), 1);
	}

	public class ImportantPanel extends JPanel {
		private final ImageIcon playerImg = new ImageIcon(BlueFrame.class.getResource("/com/zenlavio/factfinder/ui/resource/zenlavio_logo_32x32.png"));
		private int playerX = DefaultWidth/2;
		private int fireRecharge = FireRechargePeriod;
		private int fireX = NotFiring;
		private int fireY = NotFiring;
		
		public ImportantPanel() {
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if(gameOver) 
						return;
					int code = e.getKeyCode();
					switch (code) {
					case KeyEvent.VK_UP:
					case KeyEvent.VK_KP_UP:
						// A shot fires only when recharge is full, and each new shot replaces the
						// current one.
						if(fireRecharge >= FireRechargePeriod) {
							fire();
						}
						break;
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_KP_DOWN:
						break;
					case KeyEvent.VK_LEFT:
					case KeyEvent.VK_KP_LEFT:
						playerX = Math.max(0, playerX - MovePlayerBy);
						break;
					case  KeyEvent.VK_RIGHT:
					case KeyEvent.VK_KP_RIGHT:
						// Right movement is clamped so the sprite stays inside the panel's current
						// width.
						playerX = Math.min(getWidth() - PlayerSize, playerX + MovePlayerBy);
						break;
					}
					repaint();
				}
			});
		}
		
		private void fire() {
			fireRecharge = 0;
			fireY = getHeight() - PlayerSize;
			// The shot starts at the top of the player sprite and is centred on it, e.g. playerX
			// 200 gives 200 + 16 - 5 = 211.
			fireX = playerX + PlayerSize/2 - FireSize/2;
			repaint();
		}

		private void tickFire() {
			if(fireX == NotFiring) return;
			fireY -= FireSpeed;
			// Invaders are ordered by invaderY, largest first, so the one lowest on screen is
			// tested first and a shot destroys at most one invader.
			List<Invader> sortedInvaders = new ArrayList<Invader>(invaders);
			Collections.sort(sortedInvaders, new Comparator<Invader>() {
				@Override
				public int compare(Invader o1, Invader o2) {
					return new Integer(o1.invaderY).compareTo(new Integer(o2.invaderY));
				}
			});
			Collections.reverse(sortedInvaders);
			for(Invader invader : sortedInvaders) {
				// A hit needs the shot at or above the invader's bottom edge and a horizontal
				// overlap.
				if(fireY <= invader.invaderY + InvaderSize && collision(fireX, FireSize, invader.invaderX, InvaderSize)) {
					invader.destroy();
					score++;
					explosionX = fireX;
					explosionY = fireY;
					explosionDiameter = 0;
					explosionDiameterChangeRate = DefaultExplosionDiameterChangeRate;
					fireX = NotFiring;
					fireY = NotFiring;
					return;
				}
			}
			// A shot that passes the top edge without hitting anything is cleared.
			if(fireY <= 0) {
				fireX = NotFiring;
				fireY = NotFiring;
			}
		}
		
		private void tick() {
			tickFire();
			// No invaders spawn during the first 10 ticks.
			if(tick > 10 && random.nextInt(invaderFrequency(tick)) == 0) {
				invaders.add(new Invader());
			}
			// Iterates a copy because Invader.tick can remove the invader from the set or clear it
			// through endGame.
			Invader[] tempInv = invaders.toArray(new Invader[invaders.size()]);
			for(Invader invader : tempInv) {
				invader.tick();
			}
			// Recharge rises by one per tick up to 15, so a new shot is ready 1.5 seconds after
			// firing.
			fireRecharge = Math.min(fireRecharge + 1, FireRechargePeriod);
			repaint();
		}
		
		@Override
		public void paint(Graphics g) {
			// Painting into a copy and disposing it keeps the font and color changes from reaching
			// the caller's Graphics.
			Graphics copy = g.create();
			try {
				doPaint(copy);
			} finally {
				copy.dispose();
			}
		}
		
		private void doPaint(Graphics g) {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Stars move one pixel per paint rather than per tick, so their speed follows how
			// often the panel repaints.
			Set<Point> toRemove = new HashSet<Point>();
			for(Point star : starField) {
				g.setColor(Color.white);
				g.fillOval((int)star.getX(), (int)star.getY(), 3, 3);
				star.setLocation(star.getX(), star.getY() + 1);
				if(star.getY() >= panel.getHeight()) {
					toRemove.add(star);
				}
			}
			// Stars moved after insertion, so rehash them before removing.
			starField = new HashSet<Point>(starField);
			starField.removeAll(toRemove);
			// On average a new star appears at the top on half of the paints.
			if(random.nextBoolean()) {
				starField.add(new Point(random.nextInt(panel.getWidth()), 0));
			}
			g.setColor(Color.white);
			g.setFont(g.getFont().deriveFont(10f));
			g.drawString("Score: "+score, 5, 15);
			g.setColor(ZenlaVioColors.STATUS_RED);
			// The outline is 45 pixels wide; the fill grows 3 pixels per recharge tick and is full
			// at 15.
			g.drawRect(5, 30, FireRechargePeriod*3, 10);
			g.fillRect(5, 30, 3*fireRecharge, 10);
			if(fireX != NotFiring) {
				Graphics fireG = g.create(fireX, fireY, FireSize, FireSize);
				try {
					Annotation.drawSingleClock((Graphics2D)fireG);
				} finally {
					fireG.dispose();
				}
			}
			g.drawImage(playerImg.getImage(), playerX, getHeight() - PlayerSize, PlayerSize, PlayerSize, null);
			for(Invader invader : invaders) {
				invader.paint(g);
			}
			// The explosion grows by 2 per paint to a diameter of 20, then shrinks by 2 and is
			// cleared on reaching 0.
			if(explosionX != -1) {
				g.setColor(ZenlaVioColors.SATURATED_GOLD);
				g.fillOval(explosionX - explosionDiameter/2, explosionY-explosionDiameter/2, explosionDiameter, explosionDiameter);
				explosionDiameter += explosionDiameterChangeRate;
				if(explosionDiameter >= 20) {
					explosionDiameterChangeRate = -explosionDiameterChangeRate;
				}
				if(explosionDiameter <= 0) {
					explosionX = explosionY = -1;
				}
			}
			// Instructions show for the first 30 ticks, i.e. 3 seconds.
			if(tick < 30) {
				g.setColor(Color.white);
				g.setFont(g.getFont().deriveFont(16f));
				g.drawString("Use Arrow Keys to Move", 80, 40);
				g.drawString("Up to fire", 80, 80);
				g.drawString("Avoid the Servers!", 80, 120);
			}
			if(gameOver) {
				g.setColor(ZenlaVioColors.STATUS_RED);
				g.setFont(g.getFont().deriveFont(24f));
				g.setFont(g.getFont().deriveFont(Font.BOLD));
				g.drawString("GAME OVER", panel.getWidth()/2 - 74, panel.getHeight()/2);
			}
		}
	}

	private class Invader {
		/**
		 * Fields are set when the Invader is built: a random x within the panel width minus the
		 * player size, and a speedBoost of 0 to 2 extra pixels per tick.
		 */
		private int invaderX = random.nextInt(panel.getWidth() - PlayerSize);
		private int invaderY = 0;
		private int speedBoost = random.nextInt(3);
		private ImageIcon img = getImage();
	
		public Invader() {
		}
		
		public void tick() {
			invaderY += (speed(tick) + speedBoost);
			// Once the invader's bottom reaches the player's top row, a horizontal overlap with
			// the player ends the game.
			if(invaderY >= panel.getHeight() - PlayerSize - InvaderSize) {
				if(collision(invaderX, InvaderSize, panel.playerX, PlayerSize)) {
					endGame();
				}
			}
			// An invader that reaches the bottom row is removed whether or not it hit the player.
			if(invaderY >= panel.getHeight() - InvaderSize) {
				destroy();
			}
		}
		
		private void destroy() {
			invaders.remove(this);
		}
		
		public void paint(Graphics g) {
			g.drawImage(img.getImage(), invaderX, invaderY, InvaderSize, InvaderSize, null);
		}
		
		private ImageIcon getImage() {
			HashMap<String, SerializableImage> imageMap = RulesEngine.getRulesEngine().getIconImageMap();
			// Before tick 100, with an empty map, or on a coin flip, the "collector" image is
			// used, or the default machine icon if that key is absent; otherwise a random entry
			// from the map is chosen.
			if(tick < 100 || imageMap.isEmpty() || random.nextBoolean()) {
				SerializableImage si = imageMap.get("collector");
				if(si == null) {
					return AppCenterNodeRenderer.defaultMachineIconImage;
				}
				return si.getImageIcon();
			}
			List<String> keys = new ArrayList<String>(imageMap.keySet());
			Collections.shuffle(keys);
			return imageMap.get(keys.get(0)).getImageIcon();
		}
	}
	
	private boolean collision(int x1, int w1, int x2, int w2) {
		// Only horizontal spans are compared, using 1-pixel-tall rectangles: x1=100, w1=11 against
		// x2=105, w2=32 overlaps, while spans that only touch, such as 0 to 10 and 10 to 42, do
		// not.
		return new Rectangle(x1, 0, w1, 1).intersects(new Rectangle(x2, 0, w2, 1));
	}
	
	public static void main(String[] args) {
		new ImportantFrame().packAndShow(null);
	}
	
	public void endGame() {
		// After this, panel.tick and key presses are skipped, but the timer keeps running and
		// still rotates the credits.
		invaders.clear();
		gameOver = true;
	}
}
