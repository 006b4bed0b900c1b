/*
 * Drives one running sketch through nine ordered tests, sharing its state across them, so each
 * test relies on what earlier ones left behind. The anonymous subclass hooks setup, draw, fill,
 * text and dispose to copy what the sketch does into volatile static fields that JUnit threads
 * poll with waitFor. play() feeds a tone to the sketch's input from a background thread, and
 * quiet() stops it. The last test ends the sketch, so it must run last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Starts the sketch once, under Xvfb, with PulseAudio's null sink as the sound card: what the tests
 * play to the default output reaches the sketch's microphone.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class gHERBANsPIRALETest {
  /**
   * Written on the sketch's animation thread and read by test threads, hence volatile.
   */
  static volatile boolean playingAfterSetup, pointLeft, shoot, disposed;
  static volatile PImage shot; // the first frame with sound after shoot is set
  static volatile String drawnNews;
  /**
   * A Vector, because the sketch thread appends while the test thread iterates.
   */
  static final List<Integer> trailFrames = new Vector<>();

  static final gHERBANsPIRALE sketch = new gHERBANsPIRALE() {
    public void setup() { super.setup(); playingAfterSetup = player.isPlaying(); }
    public void draw() {
      super.draw();
      // Compound OR keeps the flag set once the point has been outside the window in any frame.
      pointLeft |= souris.sourisX < 0 || souris.sourisX > width || souris.sourisY < 0 || souris.sourisY > height;
      // Captures only a frame where sound is present, then clears shoot so just one frame is kept.
      if (shoot && !silence) { shot = get(); shoot = false; }
    }
    public void fill(float r, float g, float b, float a) {
      super.fill(r, g, b, a);
      // Records the frame number of each fill with exactly this colour and the sketch's own transp
      // alpha.
      if (r == 72 && g == 4 && b == 1 && a == transp) trailFrames.add(frameCount);
    }
    public void text(String s, float x, float y, float z) { super.text(s, x, y, z); drawnNews = s; }
    public void dispose() { super.dispose(); disposed = true; }
    public void exitActual() {} // keeps the test JVM alive
  };

  @BeforeAll
  static void start() {
    PApplet.runSketch(new String[] {"gHERBANsPIRALE"}, sketch);
    // Five frames means setup has finished and draw has run, allowing up to 60 s for a slow
    // display.
    waitFor(() -> sketch.frameCount > 5, 60);
  }

  static void waitFor(BooleanSupplier condition, int seconds) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      // Fails the calling test once the deadline passes rather than waiting forever.
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static volatile Thread sound;

  /** Plays a sine of hz to the default output, in bursts of onMs every periodMs, until quiet(). */
  static void play(double hz, int onMs, int periodMs) {
    sound = new Thread(() -> {
      AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
      try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
        // 8820 bytes is 2205 four-byte frames, about 50 ms of buffered audio.
        line.open(format, 8820);
        line.start();
        byte[] frame = new byte[4];
        // Runs until quiet() replaces sound, then finishes its current write and closes the line.
        for (long i = 0; sound == Thread.currentThread(); i++) {
          // i*1000/44100 is elapsed milliseconds; with onMs 100 and periodMs 500, sample 4410 is
          // at 100 ms, 100 % 500 is not below 100, so it is silent.
          boolean on = (i * 1000 / 44100) % periodMs < onMs;
          short v = (short) (on ? 12000 * Math.sin(2 * Math.PI * hz * i / 44100) : 0);
          // Little-endian, low byte first, with the same sample sent to both channels.
          frame[0] = frame[2] = (byte) v;
          frame[1] = frame[3] = (byte) (v >> 8);
          line.write(frame, 0, 4);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    sound.start();
  }

  static void quiet() throws InterruptedException {
    Thread t = sound;
    sound = null;
    // Joining ensures the line is closed before the next test listens.
    t.join();
  }

  static float spread() {
    float sum = 0;
    // Mean distance of every particle from the moving point; a smaller value means a tighter
    // cluster.
    for (gHERBANsPIRALE.ball b : sketch.particules) sum += PApplet.dist(b.X, b.Y, sketch.mX, sketch.mY);
    return sum / sketch.nbre;
  }

  @Test @Order(1)
  void startsAndParticlesCloseInOnThePoint() {
    assertEquals(1024, sketch.width);
    assertEquals(576, sketch.height);
    assertEquals(600, sketch.particules.length);
    float before = spread();
    waitFor(() -> spread() < before / 3, 30);
  }

  @Test @Order(2)
  void playsNetWav() {
    assertTrue(playingAfterSetup);
    assertTrue(sketch.player.getMetaData().fileName().endsWith("net.wav"));
  }

  @Test @Order(3)
  void toneGivesFrequencyNoteColourAndNews() throws Exception {
    play(1000, 1000, 1000);
    try {
      waitFor(() -> !sketch.silence && Math.abs(sketch.frequency - 1000) < 22, 30);
      waitFor(() -> sketch.n == 83, 10);
      int frame = sketch.frameCount;
      waitFor(() -> sketch.frameCount > frame + 60, 30);
      // Cleared so that only a text call made after the tone has settled sets it again.
      drawnNews = null;
      waitFor(() -> drawnNews != null, 30);
      shoot = true;
      waitFor(() -> shot != null, 10);
    } finally {
      quiet();
    }
    // Where particles pile up they take their fill: red at its 255 ceiling, green 130+n, blue n/5,
    // lightened a little by their faint white outlines.
    int piled = 0;
    for (int c : shot.pixels) {
      // With n at 83 the existing comment's figures give green 130+83 = 213 and blue 83/5 = 16, so
      // the window here is green 205 to 221 and blue 13 to 46.
      int blue = (c & 255) - 16;
      if (PApplet.abs((c >> 8 & 255) - 213) <= 8 && blue >= -3 && blue <= 30 && (c >> 16 & 255) > 240) piled++;
    }
    assertTrue(piled > 1000, piled + " pixels");
    try (InputStream in = getClass().getResourceAsStream("data/news.txt")) {
      List<String> lines = List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
      assertEquals(lines, List.of(sketch.news));
      assertTrue(lines.contains(drawnNews));
    }
  }

  @Test @Order(4)
  void noSoundGivesSilence() {
    waitFor(() -> sketch.silence && sketch.frequency == 22049, 30);
  }

  @Test @Order(5)
  void lowBurstsGiveKick() throws Exception {
    // Reset first, so only the low bursts can set it.
    sketch.kick = false;
    play(60, 100, 500);
    try {
      waitFor(() -> sketch.kick, 30);
    } finally {
      quiet();
    }
  }

  @Test @Order(6)
  void trailBoxEveryFifteenFrames() {
    waitFor(() -> trailFrames.size() > 3, 30);
    // Every recorded trail fill must fall on a frame that is a multiple of 15.
    for (int f : trailFrames) assertEquals(0, f % 15);
  }

  @Test @Order(7)
  void pointBouncesBackFromEachEdge() {
    gHERBANsPIRALE.Souris s = sketch.new Souris(1000, 300);
    s.vitSX = 3;
    // Each case below moves the coordinate 200 back inward and flips the sign of its velocity,
    // e.g. x 1000 becomes 800 and vitSX becomes -3.
    s.limite();
    assertEquals(800, s.sourisX);
    assertEquals(-3, s.vitSX);
    s.sourisX = 40;
    s.limite();
    assertEquals(240, s.sourisX);
    assertEquals(3, s.vitSX);
    s.sourisY = 540;
    s.vitSY = 2;
    s.limite();
    assertEquals(340, s.sourisY);
    assertEquals(-2, s.vitSY);
    s.sourisY = -60;
    s.limite();
    assertEquals(140, s.sourisY);
    assertEquals(2, s.vitSY);
  }

  @Test @Order(8)
  void pointPausesThenMovesAgainInTheWindow() {
    waitFor(() -> sketch.sourisMobile, 10);
    waitFor(() -> !sketch.sourisMobile, 20);
    long paused = System.currentTimeMillis();
    waitFor(() -> sketch.sourisMobile, 10);
    long pause = System.currentTimeMillis() - paused;
    // The pause between moves must be roughly one to three seconds.
    assertTrue(pause > 900 && pause < 3500, "pause " + pause);
    assertTrue(sketch.delai >= 7000 && sketch.delai < 15000);
    assertFalse(pointLeft);
  }

  @Test @Order(9)
  void endingClosesInputAndPlayer() throws Exception {
    sketch.exit();
    waitFor(() -> disposed, 30);
    // Reads minim's private source list by reflection; it must be empty once dispose has run.
    Field sources = sketch.minim.getClass().getDeclaredField("sources");
    sources.setAccessible(true);
    assertEquals(List.of(), sources.get(sketch.minim));
  }
}
