/*
 * Exercises the mmfireimage applet by hosting it in a Frame with a Host object that serves
 * parameters from a map and records documents opened and status text. Each test fills the
 * parameter map, calls host() to build and init the applet, and may call pastCheck() to put the
 * applet into the state it reaches once past the credit check. The tests then call the slide,
 * fire, mouse and configuration methods directly and inspect the applet's fields. The parameters,
 * opened and status fields are fresh for each test, and dispose() stops the applet and releases
 * the frame after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet's jobs, with the applet hosted as a browser hosts it: added to a Frame and given the
 * stand-in host below. The credit check stays in force, so the tests begin behind it.
 */
public class mmfireimageTest {
    /**
     * Two opaque colours that fill the two test images, so each frameBuffer pixel shows which
     * image it came from.
     */
    private static final int A=0xff112233,B=0xff445566;

    /**
     * A new folder is made for each test and serves as the host's document base, so relative names
     * such as "image0.png" resolve to files written there.
     */
    @Rule
    public TemporaryFolder folder=new TemporaryFolder();
    /**
     * Read by the applet through Host.getParameter; a key that was never put gives null.
     */
    private final Map<String,String> parameters=new HashMap<>();
    /**
     * Each showDocument call is added as "url in target" text, in call order, so a test can
     * compare the whole list.
     */
    private final List<String> opened=new ArrayList<>();
    /**
     * Holds the last text passed to showStatus and stays null until the first call.
     */
    private String status;
    private Frame frame;
    private mmfireimage applet;

    // stand-in for the applet's host: parameters from the map, document base the temporary folder,
    // showDocument and showStatus recorded
    private class Host implements AppletStub, AppletContext {
        public boolean isActive() { return true; }
        /**
         * The folder root as a file URL; a failed conversion becomes an unchecked exception
         * because the interface method declares none.
         */
        public URL getDocumentBase() {
            try {
                return folder.getRoot().toURI().toURL();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        public URL getCodeBase() { return getDocumentBase(); }
        public String getParameter(String name) { return parameters.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width,int height) {}
        public AudioClip getAudioClip(URL url) { return null; }
        /**
         * The default Toolkit creates the image from the URL, and AWT loads its pixels
         * asynchronously.
         */
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
        public void showDocument(URL url) { opened.add(url+" in the default window"); }
        public void showDocument(URL url,String target) { opened.add(url+" in "+target); }
        public void showStatus(String text) { status=text; }
        public void setStream(String key,InputStream stream) {}
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }

    /**
     * The stub is set before init() so parameters are readable during init. With a null layout the
     * frame leaves the size given by setSize alone, and addNotify makes the frame and the applet
     * inside it displayable.
     */
    private void host(int width,int height) {
        applet=new mmfireimage();
        applet.setStub(new Host());
        applet.setSize(width,height);
        frame=new Frame();
        frame.setLayout(null);
        frame.add(applet);
        frame.addNotify();
        applet.init();
    }

    // lets loadConfiguration() refuse, then sets the state it sets past the credit check
    private void pastCheck() {
        assertTrue(applet.loadConfiguration());
        // For a 4x3 applet the area is 12, and with fireStrength 4 each particle array gets 48
        // slots.
        int count=applet.imageCount,area=applet.getWidth()*applet.getHeight();
        applet.descriptions=new String[count];
        applet.urls=new String[count];
        applet.targets=new String[count];
        for (int i=0;i<count;i++) {
            // Keys that are absent leave null entries.
            applet.descriptions[i]=parameters.get("description"+i);
            applet.urls[i]=parameters.get("url"+i);
            applet.targets[i]=parameters.get("target"+i);
        }
        applet.frameBuffer=new int[area];
        applet.fireSource=new int[area];
        applet.particleX=new int[area*applet.fireStrength];
        applet.particleY=new int[area*applet.fireStrength];
        applet.particleLife=new int[area*applet.fireStrength];
        // Set last, because the mouse handlers act only once ready is true, as
        // mouseOverShowsTheCurrentDescriptionOnceReady shows.
        applet.ready=true;
    }

    // hosts a 4x3 applet with two images, all A and all B, past the credit check
    private void twoImagesPastCheck() {
        // No files are written for these names, because imagePixels is filled directly below with
        // 12 = 4*3 pixels per image.
        parameters.put("image0","a.png");
        parameters.put("image1","b.png");
        host(4,3);
        pastCheck();
        applet.imagePixels[0]=filled(12,A);
        applet.imagePixels[1]=filled(12,B);
    }

    private Thread thread(String name) throws Exception {
        // Reads a private Thread field by reflection; a wrong name throws NoSuchFieldException.
        Field field=mmfireimage.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Thread)field.get(applet);
    }

    private static int[] filled(int length,int colour) {
        int pixels[]=new int[length];
        Arrays.fill(pixels,colour);
        return pixels;
    }

    @After
    public void dispose() {
        // applet is null when a test fails before host(); stop() ends the threads and dispose()
        // frees the frame's native resources.
        if (applet!=null) {
            applet.stop();
            frame.dispose();
        }
    }

    @Test
    public void creditCheckRefusesAndStopEndsBothThreads() throws Exception {
        // a server that never answers keeps the image thread loading
        try (ServerSocket silent=new ServerSocket(0,1,InetAddress.getLoopbackAddress())) {
            // Port 0 picks a free loopback port, and the socket never accepts, so the request for
            // never.png hangs and keeps the image thread alive until stop().
            parameters.put("image0","http://"+silent.getInetAddress().getHostAddress()+":"+silent.getLocalPort()+"/never.png");
            host(8,8);
            applet.start();
            Thread program=thread("programThread"),images=thread("imageThread");
            // The 5 second limit makes a hung program thread fail the assertion instead of
            // blocking the test run.
            program.join(5000);
            assertFalse(program.isAlive());
            assertFalse(applet.ready);
            // A click before ready opens nothing.
            applet.mouseDown(null,1,1);
            assertTrue(opened.isEmpty());
            assertTrue(images.isAlive());
            applet.stop();
            images.join(5000);
            assertFalse(images.isAlive());
        }
        // A mandomartis0 text that does not match leaves loadConfiguration returning true while
        // ready stays false.
        parameters.put("mandomartis0","not the credit text");
        assertTrue(applet.loadConfiguration());
        assertFalse(applet.ready);
    }

    @Test
    public void startLoadsTheNumberedImagesScaledToTheAppletSize() throws Exception {
        BufferedImage source=new BufferedImage(2,2,BufferedImage.TYPE_INT_RGB);
        source.setRGB(0,0,0xff0000);
        source.setRGB(1,0,0x00ff00);
        source.setRGB(0,1,0x0000ff);
        source.setRGB(1,1,0xffffff);
        // Images 0, 1 and 3 exist, but imageCount is 2, so counting stops at the first missing
        // index.
        for (int i : new int[] {0,1,3}) {
            ImageIO.write(source,"png",folder.newFile("image"+i+".png"));
            parameters.put("image"+i,"image"+i+".png");
        }
        host(4,6);
        assertEquals(2,applet.imageCount);
        applet.start();
        // Waits up to 10 seconds for the image thread to finish loading.
        thread("imageThread").join(10000);
        assertTrue(applet.imageLoaded[0] && applet.imageLoaded[1]);
        // a 2x2 image on a 4x6 applet: columns 0-1 and rows 0-2 take source (0,0), and so on
        int pixels[]=applet.imagePixels[1];
        // Each source pixel covers 2 columns by 3 rows. Index 9 is (1,2), which takes source
        // (0,0), red; (2,0) takes (1,0), green; (0,3) takes (0,1), blue; and (3,5) takes (1,1),
        // white, each with opaque alpha.
        assertEquals(0xffff0000,pixels[1+2*4]);
        assertEquals(0xff00ff00,pixels[2+0*4]);
        assertEquals(0xff0000ff,pixels[0+3*4]);
        assertEquals(0xffffffff,pixels[3+5*4]);
    }

    @Test
    public void slidesJoinTheImagesAtTheSeamAndSeedFireAlongIt() {
        parameters.put("firestrength","2");
        twoImagesPastCheck();

        // With these arguments the seam falls at column 1: column 0 takes B and columns 1 to 3
        // take A. Three seam pixels times strength 2 give 6 particles, all at x=1.
        applet.slideRight(0,1,1);
        assertArrayEquals(new int[] {B,A,A,A, B,A,A,A, B,A,A,A},applet.frameBuffer);
        assertEquals(6,applet.particleCount);
        for (int k=0;k<6;k++) {
            assertEquals(1,applet.particleX[k]);
        }

        applet.particleCount=0;
        // Rows 0 and 1 take A and row 2 takes B; four seam pixels on row 1 times 2 give 8
        // particles at y=1.
        applet.slideUp(0,1,1);
        assertArrayEquals(new int[] {A,A,A,A, A,A,A,A, B,B,B,B},applet.frameBuffer);
        assertEquals(8,applet.particleCount);
        for (int k=0;k<8;k++) {
            assertEquals(1,applet.particleY[k]);
        }

        applet.particleCount=0;
        // The particle count was reset above, so the 0 here shows that these two calls seed
        // nothing.
        applet.slideRight(0,1,3);
        applet.slideUp(0,1,2);
        assertEquals(0,applet.particleCount);
    }

    @Test
    public void fireColoursTheSeamThenMovesAndAgesItsParticles() {
        // Strength 4 gives 3 seam rows times 4, that is 12 particles from one right slide.
        parameters.put("firestrength","4");
        parameters.put("fireduration","80");
        parameters.put("firecolor0","f0c020");
        parameters.put("firecolor1","8040a0");
        twoImagesPastCheck();

        applet.slideRight(0,1,1);
        applet.updateFire();
        // a new particle has its whole duration, so its pixel takes firecolor0 (bottom row: not spread)
        assertEquals(0xfff0c020,applet.frameBuffer[1+2*4]);
        // each particle loses 0 to 3 of its life a step, so twelve of them together lose some
        int life=0;
        for (int k=0;k<12;k++) {
            // After one step every particle sits right of seam column 1 and has life between 77
            // and 80.
            assertTrue(applet.particleX[k]>1);
            assertTrue(applet.particleLife[k]>76 && applet.particleLife[k]<=80);
            life+=applet.particleLife[k];
        }
        // A sum below 960 shows that at least one particle aged.
        assertTrue(life<12*80);

        // at half its duration a particle shows firecolor1
        applet.particleX[0]=0;
        applet.particleY[0]=2;
        applet.particleLife[0]=40;
        applet.firstActiveParticle=0;
        applet.particleCount=1;
        applet.updateFire();
        assertEquals(0xff8040a0,applet.frameBuffer[0+2*4]);

        // a missing fireduration reads as 0: the fire runs and leaves the pixel its own colour
        parameters.remove("fireduration");
        // Reloading resets fireDuration to 0; the particles are then cleared and the seam is
        // seeded again.
        assertTrue(applet.loadConfiguration());
        applet.firstActiveParticle=0;
        applet.particleCount=0;
        applet.slideRight(0,1,1);
        applet.updateFire();
        assertEquals(A,applet.frameBuffer[1+2*4]);
    }

    @Test
    public void spreadFireAveragesTheNeighboursByWeight() {
        host(4,3);
        int uniform[]=filled(12,0xff402010);
        // Any weighted average of equal colours gives that colour back, checked at an interior
        // pixel, the right edge and the top row.
        applet.spreadFire(uniform,1,1);
        applet.spreadFire(uniform,3,1);
        applet.spreadFire(uniform,1,0);
        assertArrayEquals(filled(12,0xff402010),uniform);

        int mixed[]=filled(12,0xff000000);
        // left of (1,1) weighs 2, above it 1
        mixed[0+1*4]=0xff000080;
        mixed[1+0*4]=0xff800000;
        applet.spreadFire(mixed,1,1);
        // Both channels fit a total weight of 8: blue 2*0x80/8 is 0x20 and red 1*0x80/8 is 0x10.
        assertEquals(0xff100020,mixed[1+1*4]);
        // the bottom row is left as it is
        applet.spreadFire(mixed,1,2);
        assertEquals(0xff000000,mixed[1+2*4]);
    }

    @Test
    public void mouseOverShowsTheCurrentDescriptionOnceReady() {
        parameters.put("image0","a.png");
        parameters.put("description0","first");
        parameters.put("image1","b.png");
        parameters.put("description1","second");
        host(4,3);
        // ready is still false, so no description is set.
        applet.mouseMove(null,1,1);
        assertNull(applet.currentDescription);

        pastCheck();
        applet.currentIndex=1;
        applet.mouseMove(null,1,1);
        assertEquals("second",applet.currentDescription);
        applet.mouseExit(null,1,1);
        assertNull(applet.currentDescription);
    }

    @Test
    public void clickOpensTheCurrentUrlInItsTarget() {
        parameters.put("image0","a.png");
        parameters.put("url0","http://localhost/one.html");
        parameters.put("target0","_blank");
        parameters.put("image1","b.png");
        parameters.put("url1","http://localhost/two.html");
        // An empty target makes the click use the one-argument showDocument, which is recorded as
        // the default window.
        parameters.put("target1","");
        parameters.put("image2","c.png");
        parameters.put("url2","localhost/three.html");
        host(4,3);
        pastCheck();
        for (int i=0;i<3;i++) {
            applet.currentIndex=i;
            applet.mouseDown(null,1,1);
        }
        assertEquals(Arrays.asList("http://localhost/one.html in _blank","http://localhost/two.html in the default window"),opened);
        assertEquals("BAD URL IN CONF. Use http:// in URL expression.",status);
    }

    @Test
    public void parametersReadColoursAsHexAndNumbersAsDecimal() {
        parameters.put("firecolor0","ff8000");
        parameters.put("step","12");
        // "8o" has a letter in it, so it does not parse as decimal.
        parameters.put("fireduration","8o");
        host(4,3);
        assertTrue(applet.loadConfiguration());
        // firecolor0 is read as a hex RGB value into fireColorLow.
        assertEquals(new Color(0xff8000),applet.fireColorLow);
        assertEquals(12,applet.scrollStep);
        // missing, then malformed
        assertEquals(0,applet.fireStrength);
        assertEquals(0,applet.fireDuration);
    }
}
