/*
 * Runs a single-threaded bomber game on a MIDP game canvas. run() steps through a status value
 * (splash, title, level start, play) and sleeps timeDelay ms after each pass. The loop and the
 * drawing helpers share fields: plane and bomb positions in 8-pixel blocks, plus per-row building
 * height, top style and color, which LevelInitialization fills. The grid lies on its side: block x
 * counts rightward from a black ground strip and block y counts down the screen. The plane sweeps
 * downward and moves one column nearer the ground on each wrap. Keys are polled with getKeyStates,
 * and all sound goes through Manager.playTone.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class GameCanvasBomber extends GameCanvas implements Runnable {
    /**
     * Game state: -1 ends the loop, 0 splash, 1 title, 2 level start, 3 play.
     */
    private int appStatus;
    int pixelsPerBlock = 8;
    /**
     * Pause between loop passes in ms; also the length of each motor tone.
     */
    long timeDelay = 141;
    
    /**
     * plane_x is the block column counted from the ground at pixel 24, plane_y the block row from
     * the top.
     */
    int plane_x, plane_y, score, scoreRecord, landings;
    /**
     * bomb_status is 1 while a bomb is in flight and 0 otherwise; bomb_live counts flight passes
     * and lowers the whistle pitch.
     */
    int bomb_x, bomb_y, bomb_live, bomb_status;
    /**
     * Indexed by building row; a height of h fills columns 0 to h-1 and can drop below zero after
     * hits.
     */
    int[] buildings_height;
    /**
     * Selects a group of seven frames for the top block: 0 plain, 1 or 2 for tall buildings, 3
     * after a hit.
     */
    int[] buildings_cornice;
    int[] buildings_color;
    /**
     * Rows are drawn at pixel i*8+24, so the 26 rows reach down to pixel 232.
     */
    int building_count = 26;
    int screen_width;
    int screen_height;
    Random random;
    Image image;
    Image imageStart;
    Sprite plane_sprite;
    Sprite bomb_sprite;
    Sprite buildings_sprite;
    Image[][] buildings_image;
    volatile Thread thread;

    public GameCanvasBomber() {
        // Passing true suppresses key events, so input comes only from polling getKeyStates.
        super(true);
        score = 0;
        scoreRecord =0;
        landings = 0;
        screen_height = getHeight();
        screen_width = getWidth();
        buildings_height = new int[building_count];
        buildings_cornice = new int[building_count];
        buildings_color = new int[building_count];
        buildings_image = new Image[4][7];
        random = new Random(System.currentTimeMillis());

        try { 
            imageStart = Image.createImage("/loadscreen.png");
        } catch(IOException ioe) {
            // A missing resource aborts construction rather than leaving a null image to fail at
            // paint time.
            throw new RuntimeException("Unable to load Image: " + ioe);
        }
        
        try { 
            image = Image.createImage("/plane.png");
        } catch(IOException ioe) {
            throw new RuntimeException("Unable to load Image: " + ioe);
        }
        // Frames are 8 wide and 24 tall; frame 0 is drawn in flight and frames 1 to 3 are picked
        // at random during a crash.
        plane_sprite = new Sprite(image, 8, 24);
        
        try {
            image = Image.createImage("/bomb.png");
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to load Image: " + ioe);
        }
        bomb_sprite = new Sprite(image);

        try {
            image = Image.createImage("/buildings.png");
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to load Image: " + ioe);
        }
        // 8x8 frames laid out in groups of seven colors, so frame color + 7*cornice needs at least
        // 28 frames.
        buildings_sprite = new Sprite(image, 8, 8);   
    }

    /**
     * Resets the plane and bomb and builds new random rows whose maximum height grows with the
     * landing count.
     */
    public void LevelInitialization(){
        //Jugador en posición inicial
        plane_x = 22;
        plane_y = 0;
        plane_sprite.setFrame(0);
        
        //Ninguna bomba en el aire
        bomb_status = 0;
        
        //Bomba en posición inicial
        bomb_x = 0;
        bomb_y = 0;
        
        //Inicializar los edificios en funcion del nivel
        for(int i=0; i<building_count; i++){
            // With 0 landings, heights are 1 to 8; with 5 landings, nextInt(23)+1 gives up to 23,
            // which reaches the start column 22.
            int h = random.nextInt(landings*3+8)+1;
            buildings_height[i] = h;
            if( h > 4 )
                buildings_cornice[i] = random.nextInt(2)+1;
            else
                buildings_cornice[i] = 0;
            buildings_color[i] = random.nextInt(7);
        }
        
    }
    
    /**
     * The thread created here is the one run() compares against, so a later start replaces the
     * running loop.
     */
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing thread ends the loop even if the appStatus write is seen late, since thread is
     * volatile.
     */
    public void stop() {
        appStatus = -1;
	thread = null;
    }

    public void run() {
    	Graphics g = getGraphics();
        appStatus = 0;
        // Each pass handles one state, then sleeps timeDelay.
        while (appStatus >= 0 && thread == Thread.currentThread()) {
            //Leer el estado de las teclas para descartar pulsaciones pendientes
            keyPressed();
            switch (appStatus) {
                case 0:
                    // The splash shows once for 3 seconds, then the game moves to the title state
                    // for good.
                    g.drawImage(imageStart,0,0,g.TOP | g.LEFT);
                    flushGraphics();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ie) {}
                    appStatus = 1;
                    break;
                case 1:
                    //Pantalla de presentación
                    if( score > scoreRecord )
                        scoreRecord = score;
                    
                    //Borrar pantalla
                    g.setColor(0xC5C5C5);
                    g.fillRect(0, 0, screen_width, screen_height);

                    //Dibujar cielo
                    g.setColor(0x008080);
                    g.fillRect(24, 0, screen_width-48, screen_height);

                    g.setColor(0x000080);
                    // An anchor of 0 is taken as TOP | LEFT.
                    g.drawString("BOMBER", screen_width/2, 30, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("ORIGINAL GAME BY", screen_width/2, 50, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("ALEX MORROW", screen_width/2, 70, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("J2ME ADAPTATION BY", screen_width/2, 90, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("SAM RIVERA", screen_width/2, 110, Graphics.HCENTER | Graphics.BASELINE);

                    g.drawString("SCORE = " + Integer.toString(score), 30, 130, 0);
                    g.drawString("LANDINGS = " + Integer.toString(landings), 30, 150, 0);
                    g.drawString("HI-SCORE = " + Integer.toString(scoreRecord), 30, 170, 0);

                    g.drawString("Press any key to begin", screen_width/2, 210, Graphics.HCENTER | Graphics.BASELINE);
                    flushGraphics();
                    
                    // The poll at the top of the loop has already cleared older presses, so only a
                    // press during this pass starts a game.
                    if (keyPressed()) {
                        score = 0;
                        landings = 0;
                        LevelInitialization();
                        appStatus = 2;
                    }

                    break;
                case 2:
                    //Inicio de nivel
                    drawScreen(g, 0xC5C5C5);
                    // The melody blocks the loop for about 3.6 s before play begins.
                    PlayStartMelody();
                    appStatus = 3;

                    break;
                case 3:
                    //Movimiento
                    if (plane_y >= 29) {
                        // Reaching the bottom at column 0 counts as a landing and builds a taller
                        // level.
                        if (plane_x == 0){
                            PlaySuccessMelody();
                            landings++;
                            LevelInitialization();
                            appStatus = 2;
                        }else{
                            plane_y = 0;
                            plane_x--;
                        }
                    }
                    else {
                        // Building row plane_y is drawn at plane_y*8+24, just below the 24-pixel
                        // plane. Example: height 5 fills columns 0 to 4, so the plane at column 22
                        // moves on, while at column 4 it crashes.
                        if (plane_y >= building_count || buildings_height[plane_y] - 1 < plane_x) 
                            plane_y++;
                        else {
                            // The crash flashes for 30 frames of 100 ms, about 3 seconds.
                            for (int i = 0; i < 30; i++) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ie) {}
                                plane_sprite.setFrame(1+random.nextInt(3));
                                if (i%2 == 0) 
                                    drawScreen(g, 0xFFFFFF);
                                else 
                                    drawScreen(g, 0xC5C5C5);
                                flushGraphics();
                            }

                            g.setColor(0x000000);
                            g.fillRect(0, 0, screen_width, screen_height);
                            flushGraphics();
                            PlayCrashMelody();
                            appStatus = 1;
                            // Leaves the switch so no bomb is handled after a crash.
                            break;
                        }
                    }    
                    // A bomb is only released from row 3 on, because it is tested against building
                    // row bomb_y-3.
                    if( (bomb_status == 0) && (keyPressed()) && (plane_y >= 3) ) {
                        bomb_status = 1;
                        // The bomb starts one column nearer the ground than the plane and then
                        // moves one column per pass.
                        bomb_x = plane_x - 1;
                        bomb_y = plane_y;
                        bomb_live = 0;
                    }
                    if (bomb_status == 1) {
                        // A bomb that has passed column 0 is cleared without any hit test.
                        if (bomb_x < 0) 
                            bomb_status = 0;
                        else 
                           if( (bomb_y >= 3) && ((bomb_y - 3) < building_count) &&  (buildings_height[bomb_y - 3] >= bomb_x) && (buildings_height[bomb_y - 3] > 0)) {
                                // Hit: the bomb's cell overlaps building row bomb_y-3 and that row
                                // still reaches its column.
                                bomb_status = 0;
                                // Removes up to three blocks, one point each, stopping early once
                                // the bomb passes column 0.
                                for (int i = 0; (i < 3) && (bomb_x >= 0); i++) {
                                    // Example: height 1 with bomb_x 1 runs twice, leaving -1; a
                                    // negative height draws nothing and fails the > 0 test.
                                    buildings_height[bomb_y - 3]--;
                                    buildings_cornice[bomb_y - 3] = 3;
                                    bomb_x--;
                                    drawScreen(g, 0xC5C5C5);
                                    score++;
                                    PlayTone(10,25,100);
                                    try {
                                        Thread.sleep(25);
                                    } catch (InterruptedException ie) {}
                                }
                            } 
                            else {
                                // At column 0 the bomb is cleared on this pass but still steps
                                // once more.
                                if (bomb_x <= 0) {
                                    bomb_status = 0;
                                }
                                bomb_x--;
                                bomb_live++;
                                // Example: on the 10th pass bomb_live is 10, so the note is 100,
                                // falling one step per pass.
                                PlayTone(110 - bomb_live, 20, 10);
                            }
                    } else
                        PlayMotorSound();
                    // Redraws each play pass after the moves above.
                    drawScreen(g, 0xC5C5C5);
                    break;
            }
            try {
                Thread.sleep(timeDelay);
            }
            catch (InterruptedException ie) {
            }
        }
    }

    /**
     * getKeyStates reports keys held or pressed since the last call and then clears that latch, so
     * each call consumes pending presses.
     */
    private boolean keyPressed() {
        return (getKeyStates() != 0);
    }
    
    public void PlayTone(int nota, int duracion, int volumen) {
        try {
            Manager.playTone(nota, duracion, volumen);
        } 
        catch (MediaException me) {
        }
    }
    
    /**
     * Sleeps for the tone's length so that back-to-back calls play in sequence instead of
     * overlapping.
     */
    public void PlayToneBlock(int nota, int duracion, int volumen) {
        try {
        try {
            Manager.playTone(nota, duracion, volumen);
        } 
        catch (MediaException me) {
        }
        	Thread.sleep(duracion);
        }
        catch (InterruptedException ie) {
        }
    }    
    
    /**
     * The motor tone lasts one loop pass and is silent while a bomb is in flight.
     */
    public void PlayMotorSound(){
        if( bomb_status == 0 ){
            try {
                Manager.playTone(30,(int)timeDelay,100);
            }
            catch (MediaException me) {
            }
        }
    }
    
    /**
     * Notes are MIDI note numbers, durations in ms, volume 0 to 100.
     */
    public void PlayStartMelody(){
        PlayToneBlock(70,400,100);
        PlayToneBlock(71,400,100);
        PlayToneBlock(73,200,100);
        PlayToneBlock(70,200,100);
        PlayToneBlock(73,200,100);
        PlayToneBlock(78,200,100);
        PlayToneBlock(77,400,100);
        PlayToneBlock(78,400,100);
        PlayToneBlock(80,200,100);
        PlayToneBlock(78,200,100);
        PlayToneBlock(77,200,100);
        PlayToneBlock(75,200,100);
    }  
    
    public void PlaySuccessMelody(){
        PlayToneBlock(77,600,100);
        PlayToneBlock(75,600,100);
        PlayToneBlock(73,800,100);
        PlayToneBlock(75,600,100);
        PlayToneBlock(77,600,100);
        PlayToneBlock(75,600,100);
        PlayToneBlock(73,600,100);
        PlayToneBlock(75,600,100);
        PlayToneBlock(77,600,100);
        PlayToneBlock(73,800,100);
        PlayToneBlock(73,800,100);
    }    

    public void PlayCrashMelody(){
        PlayToneBlock(73,800,100);
        PlayToneBlock(73,800,100);
        PlayToneBlock(73,400,100);
        PlayToneBlock(73,400,100);
        PlayToneBlock(75,400,100);
        PlayToneBlock(76,400,100);
        PlayToneBlock(75,400,100);
        PlayToneBlock(73,400,100);
        PlayToneBlock(73,400,100);
        PlayToneBlock(71,400,100);
        PlayToneBlock(73,1000,100);
    }    
    /**
     * Leaves the 24-pixel side margins untouched, so the title-screen border stays visible.
     */
    private void drawScreen(Graphics g, int backgroundColor) {
        g.setColor(backgroundColor);
        g.fillRect(24, 0, screen_width-48, screen_height);
        drawBuildings(g);

        // Block x maps to screen x and block y to screen y, with column 0 starting just right of
        // the ground strip.
        plane_sprite.setPosition(plane_x * pixelsPerBlock + 24, plane_y * pixelsPerBlock);
        plane_sprite.paint(g);

        // The bomb is only drawn while bomb_status is nonzero, so its stale position stays hidden.
        if (bomb_status != 0) {
            bomb_sprite.setPosition(bomb_x*pixelsPerBlock+24, bomb_y*pixelsPerBlock);
            bomb_sprite.paint(g);
        }
        flushGraphics();
    }

    private void drawBuildings(Graphics g) {
        g.setColor(0x000000);
        // Black ground strip at pixels 16 to 23, left of column 0.
        g.fillRect(16,0,8,256);
        for (int y=0; y < building_count; y++) {
            int xBuilding = buildings_height[y];
            for (int x=0; x < xBuilding; x++){
                // Only the outermost block uses the top style; the other blocks use the plain
                // frame of the row's color.
                if( x == (xBuilding - 1) )
                    buildings_sprite.setFrame(buildings_color[y] + (7*buildings_cornice[y]));
                else
                    buildings_sprite.setFrame(buildings_color[y]);
                buildings_sprite.setPosition(x*pixelsPerBlock+24, y*pixelsPerBlock+24);
                buildings_sprite.paint(g);
            }
        }
    }
}
