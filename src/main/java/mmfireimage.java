import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Two threads share this instance. The image thread fills imagePixels and then sets imageLoaded;
 * the program thread waits on those flags before reading the pixels.
 */
public class mmfireimage extends Applet implements Runnable {

    // internal use variables
    private Thread programThread, imageThread;
    private Image offscreenImage,frameImage;
    private Dimension appletSize;
    private int spareInt;
    private int frameDelay,sleepTime;
    private long lastFrameTime,sleepBudget;
    private Graphics offscreenGraphics;
    private AppletContext appletContext;

    // applet parameters
    public int imageCount;
    public int scrollStep;
    public String descriptions[],urls[],targets[];


    // global constants/variables
    public boolean frameVisible=true;
    public boolean spareFlag=true;
    public boolean ready=false;
    public Image images[];
    public String currentDescription;
    public Font descriptionFont;
    public FontMetrics descriptionMetrics;
    public int imagePixels[][];
    public int frameBuffer[];
    public int currentIndex;
    public Color descriptionTextColor,descriptionBackgroundColor;
    public Color fireColorLow,fireColorHigh;
    public boolean imageLoaded[];
    public int particleX[],particleY[],particleLife[],firstActiveParticle,particleCount;
    public int animationTick,fireStrength=6,fireSpeedX=3,fireSpeedY=3;
    public int fireDuration=80;
    public int fireSource[];
    public boolean slideHorizontally=false;
    
    /**
     * Images are counted as image0, image1 and so on, stopping at the first missing index, so a
     * gap in the numbering ends the list.
     */
    public void init() {
        appletSize=size();

        // create the offscreen buffer (where the applet will draw all it's animation)
        offscreenImage=createImage(appletSize.width, appletSize.height);
        offscreenGraphics=offscreenImage.getGraphics();

        // count the number of image parameters
        imageCount=0;
        // With no image0 parameter imageCount stays 0 and all the per-image arrays are empty.
        while (getParameter("image"+imageCount)!=null) {
            imageCount++;
        }
        images=new Image[imageCount];
        imageLoaded=new boolean[imageCount];
        for (int i=0;i<imageCount;i++) {
            images[i]=null;
            imageLoaded[i]=false;
        }
        imagePixels=new int[imageCount][];
    }

    /**
     * The return value is inverted: true means stop loading and false means carry on, which is how
     * run() reads it.
     */
    public boolean loadConfiguration() {
        // delay between frames
        frameDelay=getIntParameter("delay",10);
        // sleep time
        sleepTime=getIntParameter("sleeptime",10);
        // scroll step in pixels per frame
        scrollStep=getIntParameter("step",10);
        // The second argument of getIntParameter is the radix, so colours are read as hex and the
        // other values as decimal.
        descriptionBackgroundColor=new Color(getIntParameter("descriptionbackgroundcolor",16));
        descriptionTextColor=new Color(getIntParameter("descriptiontextcolor",16));
 
        // intensity of the fire - the greater this is, the more fire particles will be generated
        fireStrength=getIntParameter("firestrength",10);
        // random horizontal drift of the fire particles
        fireSpeedX=getIntParameter("firespeedx",10);
        // random upward speed of the fire particles
        fireSpeedY=getIntParameter("firespeedy",10);
        // duration of the fire particles
        fireDuration=getIntParameter("fireduration",10);
        // color of the fire
        fireColorLow=new Color(getIntParameter("firecolor0",16));
        fireColorHigh=new Color(getIntParameter("firecolor1",16));

        appletContext=getAppletContext();

        // If the credit check fails, ready stays false, the mouse handlers stay inert and the
        // program thread returns at once.
        if (verifyAppletKey()==false) {
            // credit parameters missing or wrong, abort loading
            return true;
        }

        // read image descriptions, urls and targets
        descriptions=new String[imageCount];
        urls=new String[imageCount];
        targets=new String[imageCount];
        for (int i=0;i<imageCount;i++) {
            descriptions[i]=getParameter("description"+i);
            urls[i]=getParameter("url"+i);
            targets[i]=getParameter("target"+i);
        }
        
        // display "loading..." 
        showLoadingMessage("Please wait, loading image...");

        // The font has to be set on offscreenGraphics before its metrics are read, because the
        // metrics come from the current font.
        descriptionFont=new Font("Helvetica",Font.PLAIN,12);
        offscreenGraphics.setFont(descriptionFont);
        descriptionMetrics=offscreenGraphics.getFontMetrics();

        // create the frame buffer
        frameBuffer=new int[appletSize.width*appletSize.height];
        fireSource=new int[appletSize.width*appletSize.height];
        // Each particle array holds width*height*fireStrength entries. For example, 300x200 with
        // firestrength 6 gives 360,000 ints per array.
        particleX=new int[appletSize.width*appletSize.height*fireStrength];
        particleY=new int[appletSize.width*appletSize.height*fireStrength];
        particleLife=new int[appletSize.width*appletSize.height*fireStrength];

        // ready is set last, so mouse handlers never index descriptions before the array exists.
        ready=true;

        // return false to signify "ok"
        return false;
    }

    // scale image (source), where dWidth and dHeight are the desired width and height
    public int[] scaleImage(Image sourceImage, int dWidth, int dHeight) {
        // Nearest-neighbour scaling to dWidth x dHeight, row-major. For example, with a source 200
        // wide and a destination 100 wide, x=37 takes source column 74. The image must be fully
        // loaded so getWidth and getHeight give real sizes.
        int pixels[];
        int sourceWidth=sourceImage.getWidth(this);
        int sourceHeight=sourceImage.getHeight(this);
        pixels=new int[sourceWidth*sourceHeight];
        int destinationPixels[]=new int[dWidth*dHeight];
        PixelGrabber pixelSource=new PixelGrabber(sourceImage, 0,0,sourceWidth, sourceHeight, pixels, 0, sourceWidth);
        try {
            pixelSource.grabPixels();
        } catch (InterruptedException e) {
        }

        // do nearest-neighbour scaling of the image
        int x,y,sourceX,sourceY;
        for (x=0;x<dWidth;x++) {
            for (y=0;y<dHeight;y++) {
                sourceX=x*sourceWidth/dWidth;
                sourceY=y*sourceHeight/dHeight;
                destinationPixels[x+y*dWidth]=pixels[sourceX+sourceY*sourceWidth];
            }
        }

        return(destinationPixels);
    }

    // display a centered credit line with the given message underneath
    public void showLoadingMessage(String message) {
        // The credit line is drawn 15 pixels above the centred message, and paint is called
        // directly so the text appears before the slow loading that follows.
        Font font=new Font("Helvetica",Font.PLAIN,14);
        offscreenGraphics.setFont(font);
        FontMetrics fontMetrics=offscreenGraphics.getFontMetrics();
        offscreenGraphics.setColor(Color.black);
        offscreenGraphics.fillRect(0,0,appletSize.width,appletSize.height);
        offscreenGraphics.setColor(Color.white);
        offscreenGraphics.drawString("Applet by Examplesoft",appletSize.width/2-(fontMetrics.stringWidth("Applet by Examplesoft")/2),(appletSize.height/2+6)-15);
        offscreenGraphics.drawString(message,appletSize.width/2-(fontMetrics.stringWidth(message)/2),appletSize.height/2+6);
        paint(getGraphics());            
    }

    // verify that the required credit parameters are present and correct
    public boolean verifyAppletKey() {
        // Parameters mandomartis0 to mandomartis2 must each be present and equal these strings,
        // ignoring case; the first mismatch shows an error and stops the check.
        String parameters[]=new String[3];
        parameters[0]="This is an applet from Jane's Sample Collection package";
        parameters[1]="It was developed by Jane Example / Examplesoft";
        parameters[2]="Get it at http://www.examplesoft.example/samplecollection/";
        // check for the presence of the required parameters
        for (int i=0;i<3;i++) {
            if (getParameter("mandomartis"+i)==null) {
                // required parameter is missing, disallow applet execution until fixed
                showLoadingMessage("ERROR! The mandomartis"+i+" parameter must be specified!");
                return(false);
            }
            if (getParameter("mandomartis"+i).equalsIgnoreCase(parameters[i])==false) {
                // required parameter is present but doesn't contain what it should contain
                showLoadingMessage("ERROR! The mandomartis"+i+" parameter is incorrect!");
                return(false);
            }
        }
        return(true);
    }

    // get the integer value of a variable/parameter
    public int getIntParameter(String variableName, int radix) {
        int value;
        String valueString;
        
        valueString=getParameter(variableName);
        try {
            // A radix of 16 parses ff8000 as a colour. A missing parameter makes parseInt throw,
            // so missing or malformed values both give 0.
            value=Integer.parseInt(valueString,radix);
        } catch (NumberFormatException e) {
            value=0;
        }

        return(value);
    }

    public synchronized void paint(Graphics g) {
        // frameVisible is cleared while the program thread redraws the offscreen buffer, so paint
        // skips a half-drawn frame.
        if (offscreenImage!=null && frameVisible==true && g!=null) {
            g.drawImage(offscreenImage,0,0,this);
        }
    }

    public synchronized void update(Graphics g) {
        paint(g);
    }

    public void start() {
        // Both threads run this object's run(); the thread name decides which branch each one
        // takes.
        if (programThread == null) {
            programThread = new Thread(this, "programthread");
            programThread.start();
        }
        if (imageThread == null) {
            imageThread = new Thread(this,"imagethread");
            imageThread.start();
        }
    }

    public void stop() {
        if (programThread != null && programThread.isAlive()) {
            programThread.stop();
        }
        // The fields are cleared so the next start() creates fresh threads.
        programThread = null;
        if (imageThread != null && imageThread.isAlive()) {
            imageThread.stop();
        }
        imageThread = null;
    }

    // a delay above -1 starts a frame with that time budget, -1 sleeps for the rest of it (at least 4 ms)
    public synchronized void waitFrame(int delay) {
        // For example, with a budget of 10 ms: if 2 ms have passed the -1 call sleeps 8 ms, and if
        // 7 ms have passed it sleeps the 4 ms minimum.
        if (delay>-1) {
            lastFrameTime=System.currentTimeMillis();
            sleepBudget=delay;
        } else {
            try {
                Thread.sleep(Math.max(sleepBudget-(System.currentTimeMillis()-lastFrameTime),4));
            } catch (InterruptedException e) {
            }            
        }
    }
    
    // open a link for the specified image
    public void openLink(int i) {
        URL urlPtr=null;
        AppletContext context=getAppletContext();
        try {
            urlPtr=new URL(urls[i]);
        } catch (MalformedURLException e) {
            showStatus("BAD URL IN CONF. Use http:// in URL expression.");
        }
        // A malformed URL only shows the status message; nothing is opened. A null or empty target
        // uses the default window.
        if (urlPtr!=null) {
            if (targets[i]!=null && targets[i].length()>0) {
                context.showDocument(urlPtr,targets[i]);
            } else {
                context.showDocument(urlPtr);
            }
        }
    }
  
    public boolean mouseDown(Event evt, int x, int y) {
        if (ready==true) {
            openLink(currentIndex);
        }
        return(true);
    }
  
    public boolean mouseMove(Event evt, int x, int y) {
        if (ready==true) {
            currentDescription=descriptions[currentIndex];
        }
        return(true);
    }
  
    public boolean mouseExit(Event evt, int x, int y) {
        currentDescription=null;
        return(true);
    }

    /**
     * When the arrays are full, particleCount stops at the last slot and every further particle
     * overwrites that slot.
     */
    public void addParticle(int x,int y) {
        particleX[particleCount]=x;
        particleY[particleCount]=y;
        particleLife[particleCount]=fireDuration;

        if (particleCount<particleX.length-1) {
            particleCount++;
        }
    }
    
    /**
     * Each channel is shifted right by 3 (divided by 8) and masked with 0x1f1f1f to drop bits that
     * spill from the next byte. The neighbour weights add up to 8, so the result is a weighted
     * average. For example, five neighbours with a channel of 200 give 25 each, and 25*8 = 200.
     * Bottom-row pixels, and corner pixels of the top row, are left unchanged.
     */
    public int[] spreadFire(int source[],int x,int y) {
        int pixelID,separationFactor=3,redMask=0x1f,greenMask=0x1f,blueMask=0x1f;

        // smooth the values in the location where we added the particle ("spread the fire")
        pixelID=x+(y*appletSize.width);
        if (x>0 && y>0 && x<appletSize.width-1 && y<appletSize.height-1) {
            // general case (there's room all around the pixel)
            source[pixelID]=0xff000000+
                                2*(((source[pixelID]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                2*(((source[pixelID-1]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                (((source[pixelID-appletSize.width]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                2*(((source[pixelID+1]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                (((source[pixelID+appletSize.width]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16));
        } else {
            // Reached when x is the last column: the left pixel and the pixels above and below are
            // weighted 2 each.
            if (x>0 && y>0 && y<appletSize.height-1) {
                // the pixel is near the right border
                source[pixelID]=0xff000000+
                                    2*(((source[pixelID]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                    2*(((source[pixelID-1]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                    2*(((source[pixelID-appletSize.width]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                    2*(((source[pixelID+appletSize.width]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16));
            } else {
                // Reached when y is 0: only the row below is used, with each neighbour weighted 2.
                if (x>0 && x<appletSize.width-1 && y<appletSize.height-1) {
                    // the pixel is near the top border
                    source[pixelID]=0xff000000+
                                        2*(((source[pixelID]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                        2*(((source[pixelID-1]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                        2*(((source[pixelID+1]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16))+
                                        2*(((source[pixelID+appletSize.width]&0x00ffffff)>>separationFactor)&(redMask|greenMask<<8|blueMask<<16));
                }
            }
        }
        
        return(source);
    }
    
    public void updateFire() {
        int driftX,driftY,lowRed,lowGreen,currentParticleID,pixelID;
        double sinValue;

        // fireSource and frameBuffer are the same array from here on, so pixelRed, pixelGreen and
        // pixelBlue must be read before frameBuffer[pixelID] is written.
        fireSource=frameBuffer;

        animationTick++;
        // The sine has a period of 20 ticks. driftX is 1 or 2, and 3 only at the sine's exact peak,
        // so particles always drift right and never left.
        sinValue=Math.sin(animationTick*Math.PI/10);
        // make the sequence animate a little more funky, with sine direction
        driftY=0;
        driftX=(int)(sinValue+2.0);
        lowRed=fireColorLow.getRed();
        lowGreen=fireColorLow.getGreen();
        int lowBlue=fireColorLow.getBlue();
        int highRed=fireColorHigh.getRed();
        int highGreen=fireColorHigh.getGreen();
        int highBlue=fireColorHigh.getBlue();

        // half of the particle duration, at least 1
        int halfDuration=Math.max(fireDuration/2,1);
        
        currentParticleID=firstActiveParticle;
        while (currentParticleID<particleCount) {
            if (particleX[currentParticleID]<appletSize.width && particleY[currentParticleID]>=0) {
                pixelID=particleX[currentParticleID]+(particleY[currentParticleID]*appletSize.width);
                // With half duration H (for example, fireduration 80 gives H=40), a life above H
                // blends firecolor0 and firecolor1. A life of 60 gives intensity 20, which is
                // halfway between them. A life of H or less fades firecolor1 back into the
                // existing pixel, reaching the pixel's own colour at life 0.
                int intensity=Math.max((particleLife[currentParticleID]-halfDuration),0);
                int pixelIntensity=Math.max((halfDuration-particleLife[currentParticleID]),0);
                int pixelRed=(fireSource[pixelID]&0x00ff0000)>>16;
                int pixelGreen=(fireSource[pixelID]&0x0000ff00)>>8;
                int pixelBlue=(fireSource[pixelID]&0x000000ff);
                if (intensity>0) {
                    frameBuffer[pixelID]=0xff000000+(((lowRed*intensity)/halfDuration)<<16)+
                                         (((lowGreen*intensity)/halfDuration)<<8)+
                                         ((lowBlue*intensity)/halfDuration)+
                                         (((highRed*(halfDuration-intensity))/halfDuration)<<16)+
                                         (((highGreen*(halfDuration-intensity))/halfDuration)<<8)+
                                         ((highBlue*(halfDuration-intensity))/halfDuration);
                } else {
                    frameBuffer[pixelID]=0xff000000+(((pixelRed*pixelIntensity)/halfDuration)<<16)+
                                         (((pixelGreen*pixelIntensity)/halfDuration)<<8)+
                                         ((pixelBlue*pixelIntensity)/halfDuration)+
                                         (((highRed*(halfDuration-pixelIntensity))/halfDuration)<<16)+
                                         (((highGreen*(halfDuration-pixelIntensity))/halfDuration)<<8)+
                                         ((highBlue*(halfDuration-pixelIntensity))/halfDuration);
                }
                
                fireSource[pixelID]=frameBuffer[pixelID];

                fireSource=spreadFire(fireSource,particleX[currentParticleID],particleY[currentParticleID]);
            }
            
            // move the particle
            particleX[currentParticleID]=particleX[currentParticleID]+driftX+(int)(Math.random()*fireSpeedX);
            // driftY is 0, so the upward motion is only the random part. x only grows and y only
            // shrinks, which is why the bounds check above covers every exit.
            particleY[currentParticleID]=particleY[currentParticleID]-driftY-(int)(Math.random()*fireSpeedY);

            if (particleLife[currentParticleID]>0) {
                particleLife[currentParticleID]-=(int)(Math.random()*4);
                if (particleLife[currentParticleID]<0) {
                    particleLife[currentParticleID]=0;
                }
            }
            
            // Only the particle at firstActiveParticle advances the start index. Dead or
            // off-screen particles further along are still visited until everything before them
            // has also ended.
            if (particleX[currentParticleID]>=appletSize.width && currentParticleID==firstActiveParticle) {
                firstActiveParticle++;
            } else {
                if (particleY[currentParticleID]<0 && currentParticleID==firstActiveParticle) {
                    firstActiveParticle++;
                } else {
                    if (particleLife[currentParticleID]==0 && currentParticleID==firstActiveParticle) {
                        firstActiveParticle++;
                    }
                }
            }
            currentParticleID++;
        }
    }

    // slide image from left to right, i specifies the amount of pixels to displace
    public void slideRight(int fromIndex,int toIndex,int i) {
        // Columns left of i come from the next image (toIndex) and the rest from the current one.
        // fireStrength particles are seeded at column i on every row, except when i is the last
        // column or beyond.
        int x,y;
            
        for (x=0;x<i;x++) {
            for (y=0;y<appletSize.height;y++) {
                frameBuffer[x+(y*appletSize.width)]=imagePixels[toIndex][x+(y*appletSize.width)];
            }
        }
        for (x=i;x<appletSize.width;x++) {
            for (y=0;y<appletSize.height;y++) {
                frameBuffer[x+(y*appletSize.width)]=imagePixels[fromIndex][x+(y*appletSize.width)];
            }
        }

        if (i<appletSize.width-1) {
            // add particles to the point of contact for image 1 (the current) and image 2 (the next)
            for (y=0;y<appletSize.height;y++) {
                for (x=0;x<fireStrength;x++) {
                    addParticle(i,y);
                }
            }
        }
    }

    // slide image display from bottom to top, i specifies the amount of pixels to displace
    public void slideUp(int fromIndex,int toIndex,int i) {
        // Rows up to and including i come from the current image and rows below from the next. As
        // i falls, the next image rises from the bottom, and particles are seeded along row i.
        int x,y;

        for (x=0;x<appletSize.width;x++) {
            for (y=appletSize.height-1;y>i;y--) {
                frameBuffer[x+(y*appletSize.width)]=imagePixels[toIndex][x+(y*appletSize.width)];
            }
        }
        for (x=0;x<appletSize.width;x++) {
            for (y=i;y>=0;y--) {
                frameBuffer[x+(y*appletSize.width)]=imagePixels[fromIndex][x+(y*appletSize.width)];
            }
        }
        
        if (i<appletSize.height-1) {
            // add particles to the point of contact for image 1 (the current) and image 2 (the next)
            for (x=0;x<appletSize.width;x++) {
                for (y=0;y<fireStrength;y++) {
                    addParticle(x,i); 
                }
            }
        }
    }

    public void run() {
        int i,j;
        if (Thread.currentThread().getName().equals("programthread")) {
            // check whether to halt applet initialization or not
            if (loadConfiguration()==true) {
                // "it is not ok" to continue, abort loading
                return;
            }
            
            // This loop repeats the whole slideshow forever. The image after the last one wraps to
            // index 0, which is already loaded.
            while (true) {
                if (ready==true) {
                    // wait for loading of the first image before allowing displaying
                    while (imageLoaded[0]==false) {
                        waitFrame(frameDelay);
                        update(getGraphics());
                        waitFrame(-1);
                    }

                    // main program loop
                    for (i=0;i<imageCount;i++) {
                        // garbage collection
                        System.gc();
                        // alternate between horizontal and vertical sliding
                        slideHorizontally=!slideHorizontally;

                        // reinitialize fire variables
                        firstActiveParticle=0;
                        particleCount=0;

                        // display current image until next image has loaded
                        currentIndex=i;
                        // While waiting, the last fire frame is redrawn. On the first pass
                        // frameImage is null, so only the previous buffer is shown.
                        while (imageLoaded[(i+1)%imageCount]==false) {
                            waitFrame(frameDelay);
               
                            // draw current frame
                            frameVisible=false;
                            if (frameImage!=null) {
                                offscreenGraphics.drawImage(frameImage,0,0,this);
                                // read once, as mouseExit may clear it while the frame is drawn
                                String description=currentDescription;
                                if (description!=null) {
                                    offscreenGraphics.setColor(descriptionBackgroundColor);
                                    offscreenGraphics.fillRect(0,appletSize.height-12,appletSize.width,12);
                                    offscreenGraphics.setFont(descriptionFont);
                                    offscreenGraphics.setColor(descriptionTextColor);
                                    offscreenGraphics.drawString(description,(appletSize.width-descriptionMetrics.stringWidth(
                                                         description))/2,appletSize.height-2);
                                }
                            }
                            frameVisible=true;
                            update(getGraphics());
                            waitFrame(-1);
                        }
               
                        // reinitialize frame buffer
                        for (j=0;j<appletSize.width*appletSize.height;j++) {
                            // The frame buffer is reset to the plain current image, which also
                            // wipes fire left over from the previous transition.
                            frameBuffer[j]=imagePixels[i][j];
                        }

                        int scrollDistance=appletSize.width;
                        if (slideHorizontally==false) {
                            scrollDistance=appletSize.height;
                        }
                        
                        // scroll the image vertically or horizontally, from j=0 to j=scrollDistance
                        for (j=0;j<scrollDistance;j+=Math.max(scrollStep,1)) {
                            // link and description now refer to the next image
                            currentIndex=(i+1)%imageCount;

                            // draw current frame
                            frameVisible=false;

                            // wait for the allocated number of milisseconds
                            waitFrame(frameDelay);

                            // draw current frame
                            if (slideHorizontally==true) {
                                slideRight(i,currentIndex,j);
                            } else {
                                slideUp(i,currentIndex,appletSize.height-1-j);
                            }                    

                            // ...and update the fire
                            updateFire();

                            if (frameImage!=null) {
                                // The previous frame image is flushed before a new one is created
                                // from the pixel array on every frame.
                                frameImage.flush();
                            }
                           
                            frameImage=createImage(new MemoryImageSource(appletSize.width,appletSize.height,
                                                                         fireSource,0,appletSize.width));                    
                            offscreenGraphics.drawImage(frameImage,0,0,this);

                            // show Image description if present, read once as in the loop above
                            String description=currentDescription;
                            if (description!=null) {
                                offscreenGraphics.setColor(descriptionBackgroundColor);
                                offscreenGraphics.fillRect(0,appletSize.height-12,appletSize.width,12);
                                offscreenGraphics.setFont(descriptionFont);
                                offscreenGraphics.setColor(descriptionTextColor);
                                offscreenGraphics.drawString(description,(appletSize.width-descriptionMetrics.stringWidth(
                                                     description))/2,appletSize.height-2);
                            }
                            frameVisible=true;
                            update(getGraphics());
                            waitFrame(-1);
                        }

                        // show completely new image for $sleepTime milisseconds
                        for (j=0;j<(sleepTime/Math.max(frameDelay,1));j++) {
                            waitFrame(frameDelay);

                            // draw current frame
                            frameVisible=false;
                            if (slideHorizontally==true) {
                                // Passing width, or -1 in the vertical case, shows the whole next
                                // image. The horizontal case adds no new particles and the vertical
                                // one adds them only above row 0, where updateFire skips them, so
                                // the fire burns out.
                                slideRight(i,currentIndex,appletSize.width);
                            } else {
                                slideUp(i,currentIndex,-1);
                            }
                            updateFire();
                            if (frameImage!=null) {
                                frameImage.flush();
                            }
                            frameImage=createImage(new MemoryImageSource(appletSize.width,appletSize.height,
                                                                         fireSource,0,appletSize.width));
                            offscreenGraphics.drawImage(frameImage,0,0,this);
                            // show Image description if present, read once as in the loop above
                            String description=currentDescription;
                            if (description!=null) {
                                offscreenGraphics.setColor(descriptionBackgroundColor);
                                offscreenGraphics.fillRect(0,appletSize.height-12,appletSize.width,12);
                                offscreenGraphics.setFont(descriptionFont);
                                offscreenGraphics.setColor(descriptionTextColor);
                                offscreenGraphics.drawString(description,(appletSize.width-descriptionMetrics.stringWidth(
                                                     description))/2,appletSize.height-2);
                            }
                            frameVisible=true;
                            update(getGraphics());
                            waitFrame(-1);
                        }
                    }
                }
            }
        } else {    
            // load images and convert them to pixel arrays (watch memory usage here!)
            MediaTracker tracker=new MediaTracker(this);
            // Images load one at a time. waitForAll also waits on images added earlier, and the
            // loaded flag is set only after the scaled pixels are stored.
            for (i=0;i<imageCount;i++) {
                images[i]=getImage(getDocumentBase(),getParameter("image"+i));
                tracker.addImage(images[i],0);
                try {
                    tracker.waitForAll();
                } catch (InterruptedException e) {
                    System.out.println("");
                }
                // convert image to pixel array
                imagePixels[i]=scaleImage(images[i],appletSize.width,appletSize.height); 
                // mark current image as loaded
                imageLoaded[i]=true;
            }
        }
    }
}
