import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.AudioRecorder;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;

/**
 * Sketch that draws particles pulled toward a wandering point, with colour, size and text driven
 * by microphone pitch, level and beats.
 */
public class gHERBANsPIRALE extends PApplet {

//-- la plupart des paramètres graphiques sont modifiables selon les spécificités du son, donc de notre musique extérieur.


//BIBLIOTHEQUE&METHODES_______________________________________________________________________ 
Minim minim;
FFT fft;
FFT fftLin;
FFT fftLog;
AudioInput in; //entrée micro
AudioRecorder recorder; //enregitrement du son
AudioPlayer player; //récupère le son à partir du fichier
BeatDetect beat; //analyseur de frapper
BeatDetect beatF; //analyseur de frapper
BeatListener bl; //à chaque audio frame, joue/calcul le détecteur
BeatListener bl2; //à chaque audio frame, joue/calcul le détecteur

//DECLARATIONS&VARIABLES_______________________________________________________________

boolean tempo = false;
boolean range = false;
boolean hat = false;
boolean snare = false;
boolean kick = false;
float volDroit, volGauche; //niveau sonore des canaux droit et gauche
 
int sampleRate = 44100; //taux de raffraichissement du son, plage de fréquence
/**
 * One slot per hertz from 0 up to 22049, filled by findNote() every frame.
 */
float [] max = new float [sampleRate/2]; //valeur max

 float maximum;
 float frequency;
 float avg = 255;
 float valeur = 0;
 float minFreq = 0;
 float maxFreq = 15;
 float hertz;
 float midi;
 int n;
 int noteNumber;
 int [] notes;
 int pitch = 20;
 int tooHigh = 30;
 int tooLow = 30;
 float kickSize;
 float snareSize;
 float hatSize;
 boolean silence = false;

//---------------------------------------------//

float thold = 5 ; //seuillage des particules
float spifac = 1.05f; 
int outnum;
float drag = 0.01f;
int nbre = 600;
ball[] particules = new ball[nbre]; //nombre de particules
float mX, mY;
float departX, departY;
boolean premiere = true;

Souris souris;
ball b;
boolean sourisMobile = true;

int delai = 10000;
int delai2;
int start;
int start2;
int fois = 0;
String[] news;
int transp = 2;

public void settings()
{
  size(1024, 576, P3D);
}

public void setup()
{
  background(0);
  strokeWeight(1);
  fill(255, 255, 255);
  stroke(255, 255, 255, 5);
//**************************************************
  departX = random(50, 950);
  departY = random(50, 500);
  
  background(0, 0, 0);
  smooth();
  // draw() never clears the background, and core 4 then keeps the depth buffer between frames:
  // without this, the trail box hides everything drawn after it.
  hint(DISABLE_DEPTH_TEST);
//---------------------------
  
  for (int i=0; i<nbre; i++)
  {
    particules[i] = new ball();
  }
  
  souris = new Souris (departX, departY);
  start = millis();
  news = loadStrings("news.txt");
  setSound();
}

public void draw()
{
  if (sourisMobile)
  {
    timer();
  }
  else
  {
    timer2();
  }
//--- effacement de l'ecran ---//
  if (frameCount % 15 == 0)
  {
    fill(72,4,1,transp);
    pushMatrix();
    translate(width/2, height/2, 15);
    
    box(width*2, height*2, 1);
    popMatrix();
  }
//-----------------------------//
  
  silence = false;
  findNote();
  synchronized (beatF) { beatF.detect(in.mix); } // bl feeds it from the audio thread
  fftLog.forward(in.mix);
  
  for (int i=0; i<fftLog.avgSize(); i++) avg = fftLog.getAvg(i) * 250;
  
  for (int i = 0; i<24; i++)
  {
    if (beatF.isOnset(i))
    {
      tempo = true;
    }
    else 
    {
      tempo = false;
    }
  }
  if(beatF.isRange(15, 25, 1)) //y-a-t-il ou y'a plus des beats aux alentours des basses, médium
  {
    range = true;
  }
  else
  {
    range = false;
  }
  if(beatF.isSnare())
  {
    snare = true;
    hat = false;
    kick = false;
    snareSize = 64;
  }
  if(beatF.isKick())
  {
    kick = true;
    hat = false;
    snare = false;
    kickSize = 64;
  }
  // Hat is checked last, so on a hat onset it clears whatever kick or snare just set.
  if(beatF.isHat())
  {
    hat = true;
    kick = false;
    snare = false;
    hatSize = 64;
    spotLight(255, 2, 2, 612, 270, 400, 0, 0, -1, PI/2, 2);
  }
  else
  {
    hat = false;
  }
  
  volDroit = in.right.level();
  volGauche = in.left.level();
  
  souris.renvoieSourisX();

  // Either channel below a level of 0.005 counts as silence for this frame.
  if(volGauche*100 < 0.5 || volDroit*100 < 0.5)
  {
    silence = true;
  }
  
  if (sourisMobile)
  { 
    souris.update();
    souris.affiche();
  }
  
  
  
  if (premiere == true)
  {
    souris.renvoieSourisX();
    souris.renvoieSourisY();
    premiere = false;
    // On the first frame the target starts at 0, so one 30% step toward the start point gives, for
    // departX 500, an mX of 150.
    mX += 0.3f*(departX-mX);
    mY += 0.3f*(departY-mY);
  }
  else
  {
    float cibleX = souris.renvoieSourisX();
    float cibleY = souris.renvoieSourisY();
    // Each frame closes 30% of the remaining gap to the wandering point.
    mX += 0.3f*(cibleX-mX);
    mY += 0.3f*(cibleY-mY);
  }
 
  int red = 130 + n/2;
  int green = 130 + n;
  int blue = n/5;
  int alpha = n*2; // opacité (0=transparent)
  for (int p=0; p<nbre; p++)
  {
    // Red grows by up to 20 per particle, so over 600 particles it passes 255 well before the end.
    red += PApplet.parseInt(random(20));
    particules[p].affiche(red, green, blue, alpha);
   
  }
  if (sourisMobile && !silence)
  {
  // Needs at least 301 particles.
  b = particules[300];
 
  textSize(6);
  
  fill(255, n);
  // news.txt must hold at least one line.
  int j = PApplet.parseInt(random(news.length));
  String randNews = news[j];
  
  translate(souris.sourisX, souris.sourisY);
  rotateZ(0.1f*frameCount);
  text(randNews, 0, 0, b.taille+5);
  }
}

public void setSound()
{
  minim = new Minim(this);
  in = minim.getLineIn(Minim.STEREO, 2048, sampleRate); //new AudioInput (this, taille audio, taux de raffraichissement audio, micro interne)
  player = minim.loadFile("net.wav", 2048); //fichier sur le disque
  player.play();
  
//_________________________________________________________________________________//  
  fft = new FFT(in.mix.size(), sampleRate); //analyse de l'entrée micro 
  fftLog = new FFT(in.bufferSize(), in.sampleRate());
            fftLog.logAverages(22, 3);
//_________________________________________________________________________________//
  beat = new BeatDetect();
  beatF = new BeatDetect(in.bufferSize(), sampleRate);
  beat.setSensitivity(10); //Sensibilité du détecteur
  beatF.setSensitivity(100);
  bl = new BeatListener(beatF, in);
  // Each listener feeds its own detector once per audio buffer; draw() also feeds beatF every frame.
  bl2 = new BeatListener(beat, in);
}

public void findNote()
{ 
  fft.forward(in.mix);
  // Samples the spectrum at each whole hertz up to half the sample rate.
  for (int i=0; i<sampleRate/2; i++)
  { 
    max[i] = fft.getFreq(i);
  }
  maximum = max(max);

  for (int i=0; i < max.length; i++)
  { 
    // No break, so when several bins tie for the peak, the highest index wins.
    if (max [i] == maximum)
    {
      frequency = i;
    }
  }
  // A peak at 6 Hz or below makes the log argument zero or negative; the int cast then gives
  // Integer.MIN_VALUE or 0 for n.
  midi = 69 + (12 * log((frequency-6)/440) / log(2));
  n = PApplet.parseInt(midi);
}

public void timer() //fin de la phase de déplacement
{
  if (millis() > start + delai)
  {
    sourisMobile = false;
    start2 = millis();
    delai2 = PApplet.parseInt(random(1000, 3000));
    // start2 was just set and delai2 is at least 1000, so this call never ends the pause in the
    // same frame.
    timer2();
  }
}

public void timer2() //reprise de la phase de déplacement
{
  if (millis() > start2 + delai2)
  {
    sourisMobile = true;
    start = millis();
    delai = PApplet.parseInt(random(7000, 15000));
  }
}
 
public void dispose()
{
  in.close();
  player.close();
  super.dispose();
}

class ball 
{
// --- pour le calcul des vitesses (a, vitesse)
// --- pour le calcul des positions (X, position)
  float X, Y, Xv, Yv, pX, pY; // particules
  float w; //poids d'attraction
  int fact = 0;
  float angl;
  float taille;

  ball()
  {
    X = random(displayWidth);
    Y = random(displayHeight);
    // Weight between 0.2 and 5 when thold is 5.
    w = random(1/thold, thold);
    angl = 0.5f;

  }

  public void affiche(int red, int green, int blue, int alpha)
  {
    if (sourisMobile)
    {
      // Damping only applies while the point moves; during the pause velocities keep building
      // toward the target.
      Xv /= spifac;
      Yv /= spifac;
    }
    Xv += drag * (mX - X) * w;
    Yv += drag * (mY - Y) * w;
    X += Xv;
    Y += Yv;
    
    // A loud right channel lowers the size, and the result can fall below zero.
    taille = dist(X, Y, pX, pY)/400 - volDroit * 27;
   
  //_______________________________________________CONDITION DES EFFETS
  if(!silence)
  {
    fill(red, green, blue, alpha);
    stroke(255, 255, 255, 5);
  }
  else //---S'il n'y a pas de son
  {
    noFill();
    noStroke();
  }
  pushMatrix();
  
  
  translate(X, Y, -(taille+0.01f));
  rotateZ( angl*frameCount);
  box(taille, taille/3, taille);
  textSize(24);
  fill(255, 10);
  // Kept for the next frame's size calculation.
  pX = X;
  pY = Y;
  
  popMatrix();
  }
}

//________________________________________________________//
class BeatListener implements AudioListener //class audioListener = synchronise le détecteur avec le flux audio
{
  private BeatDetect beat;
  AudioInput in;
  private AudioPlayer source;
  
  BeatListener(BeatDetect beat, AudioInput in) 
  {
    this.in = in;
    this.in.addListener(this);
    this.beat = beat;
  }

  public void samples(float[] buffer)
  {
    synchronized (beat) { beat.detect(in.mix); }//l'objet beat est mis à jour à partir du signal audio du micro
  }

  public void samples(float[] left, float[] right)
  {
    synchronized (beat) { beat.detect(in.mix); }//l'objet beat est mis à jour à partir du signal audio du micro
  }
}
//________________________________________________________//
class Souris
{
  float sourisX;
  float sourisY;
  float vitSX;
  float vitSY;
  float accel;
  
  Souris(float _sourisX, float _sourisY)
  {
    sourisX = _sourisX;
    sourisY = _sourisY;
    vitSX = random(-1, 1);
    vitSY = random(-1, 1);
    accel = random(-0.1f, 0.1f); //accélération chaotique
  }
  
  public void update()
  {
    // A new random velocity every 150 frames, e.g. 2.5 seconds at 60 fps.
    if (frameCount % 150 == 0)
    {
      vitSX = random(-5, 5);
      vitSY = random(-5, 5);
    }
    
    accel = random(-1, 1);
    sourisX = sourisX + vitSX + accel;
    
    if(PApplet.parseInt(random(0, 2)) == 1)
    {
      // |cos| lies in 0..1, so y falls between n and 350 + n.
      sourisY = abs(cos(sourisY + vitSY + accel))*350 + n; 
    }
    else
    {
    sourisY = abs(sin(sourisY + vitSY + accel)) * (500 + n);
    }
    limite();
  }
  
  public void affiche()
  {
    fill(255);
    ellipse(sourisX, sourisY, 2, 2);
  }
  
  public void limite() //la sourisMobile ne sort jamais de l'écran quitte à réagir de manière étrange
  {
    if(sourisX >= width-50)
    {
      vitSX *= -1;
      sourisX -= 200;
    }

    if(sourisX <= 50)
    {
      vitSX *= -1;
      sourisX += 200;
    }

    if(sourisY >= height-50)
    {
      vitSY *= -1;
      sourisY -= 200;
    }

    if(sourisY <= -50)
    {
      vitSY *= -1;
      sourisY += 200;
    }
  }
  
  public float renvoieSourisX()
  {
    return sourisX;
  }
  
  public float renvoieSourisY()
  {
    return sourisY;
  }
  
}


static public void main(String args[]) {
    PApplet.main(new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "gHERBANsPIRALE" });
  }
}
