/*
 * A falling-word typing game in one JavaFX window: words drop through a play area and the player
 * types them before they reach a red line. start builds the layout, waits one frame so sizes are
 * known, then draws the red line and starts a java.util.Timer. Each tick of that timer is posted
 * to the FX thread, where every registered updator runs with the seconds elapsed since the
 * previous tick. The start button checks the player name and creates a WordBoxManager, which
 * spawns boxes, passes each typed character to every box, scores completed words and ends the game
 * when a box touches the line. Score, hard mode, deadline and checkpoint heights live in Main
 * fields that the inner classes read through Main.this. The updator and word-box lists change only
 * through pending add/remove lists, which are merged at the start of each tick.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Holds the tuning constants and the live game state; the inner classes read score, mode, player
 * name and the deadline from these fields through Main.this.
 */
public class Main extends Application {
  // ----- Config -----

  // ウィンドウ幅, ウィンドウ高さ
  private final int WINDOW_WIDTH = 450;
  /**
   * Window size in pixels; WINDOW_WIDTH is also the canvas width and bounds the random x at which
   * a word box is centred.
   */
  private final int WINDOW_HEIGHT = 900;

  // 処理の更新間隔[fps]
  private final int FRAMERATE = 60;

  // 赤いラインの基準高さ (PlayArea の高さに対する比率) [ノーマル，ハード]
  private final double DEADLINE_HEIGHT_NORMAL = 0.92;
  /**
   * Fraction of the play area's height at which the red line is drawn, measured from the play
   * area's top; for an 800 px play area that is y 736 in normal mode and y 560 in hard mode.
   */
  private final double DEADLINE_HEIGHT_HARD = 0.7;

  // PlayArea のチェックポイントの一覧
  // デッドラインの高さに対する比率で，スコア計算に使用される
  private final double[] PLAYAREA_CHECKPOINT = { 0.6, 0.85 };

  // 速度の基準値 [base]と係数[correct]
  private final double SPPED_BASE = 20.0;
  /**
   * move multiplies speed by elapsed seconds, so a box falls SPPED_BASE + SPPED_CORRECT ×
   * difficulty pixels per second; difficulty 2 gives 20 + 4 = 24 px/s.
   */
  private final double SPPED_CORRECT = 2.0;

  // スコアの基準値 [base]と加算係数[correct_count]，[correct_point]，[correct_playername]，[difficulty_threshold]
  private final double SCORE_BASE = 100.0;
  /**
   * Applied once per letter beyond two, so a 5-letter word gets 1.27³ ≈ 2.048 and a 2-letter word
   * gets 1.
   */
  private final double SCORE_CORRECT_COUNT = 1.27; // 文字数が1文字増えるごとにボーナスがかかる倍率(現状1.27<- 調整値)
  /**
   * Indexed by a box's passCount, which runs from 0 to PLAYAREA_CHECKPOINT.length, so this needs
   * one more entry than there are checkpoints.
   */
  private final double[] SCORE_CORRECT_POINT = { 1.0, 1.25, 1.6 }; // チェックポイントごとの倍率(調整値)
  private final double SCORE_CORRECT_PLAYERNAME = 2.0; // プレイヤー名のボーナス倍率(調整値)
  /**
   * Difficulty is score divided by this with integer division: scores 0–999 give 0, 2500 gives 2.
   */
  private final int SCORE_DIFFICULTY_THRESHOLD = 1000; // 難易度変化の基準のスコア値

  // 生成間隔計算の基準値[sec]
  // 生成間隔 = (基準値 - 進行度補正係数 * 難易度) * 全体の生成間隔補正(最小～最大のランダム値)
  // ただし生成間隔は最小 1.6 秒
  private final double GENERATEINTERVAL_BASE = 7.0;
  /**
   * Worked wait at difficulty 2: 7 − 1.2 = 5.8 s, scaled to between 5.075 and 7.25 s; from
   * difficulty 10 on the unscaled value is at most 1.0 s, so the 1.6 s floor always applies.
   */
  private final double GENERATEINTERVAL_CORRECT = 0.6; // 進行度補正係数，ゲーム進行に応じて決められる(調整値)
  private final double GENERATEINTERVAL_MINRATE = 0.875; // 全体の生成間隔補正(最小)
  private final double GENERATEINTERVAL_MAXRATE = 1.25; // 全体の生成間隔補正(最大)
  // 生成ブロックの数ガチャの排出レート表(最上部から適用される)
  // 生成ブロック数, 排出レート(%) で設定
  private final int[][] GENERWTECOUNT_RATEDATA = {
          { 1, 80 },
          { 2, 15 },
          { 3, 4 },
          { 4, 1 }
  };

  // デバッグ用 //

  private final boolean DEBUG_MODE = false;
  /**
   * Read only in start, and only take effect when DEBUG_MODE is true.
   */
  private final boolean DEBUG_AUTOSTART = false;
  private final boolean DEBUG_INV = false;
  private final int DEBUG_DEFAULTSCORE = 0;

  // 表示するキーワードの配列(おなじみの二文字から難しい単語．鬼畜単語)
  private final ArrayList<String> WORDCONTAINER = new ArrayList<String>(
          Arrays.asList(
                  // 2文字の単語
                  "go", "do", "it", "at", "up", "on", "in", "me", "we", "hi",
                  "my", "by", "to", "is", "am", "he", "so", "no", "us", "or",
                  "cat", "dog", "run", "sun", "sky", "red", "sea", "cup", "hat", "pen",
                  "box", "key", "map", "bus", "car", "fox", "pig", "hot", "book", "tree",
                  "bird", "fish", "moon", "star", "blue", "walk", "jump", "milk", "cake", "lion",
                  "duck", "park", "snow", "apple", "grape", "lemon", "peach", "melon", "water", "bread",
                  "house", "table", "chair", "piano", "music", "orange", "banana", "tomato", "potato",
                  "carrot",
                  "family", "friend", "school", "doctor", "tennis", "morning", "evening", "kitchen",
                  "chicken",
                  "dolphin", "penguin", "bicycle", "student", "computer", "internet", "notebook",
                  "hospital",
                  "elephant", "sandwich", "mountain", "beautiful", "wonderful", "chocolate",
                  "spaghetti", "adventure", "restaurant", "strawberry", "technology",
                  "basketball", "dictionary"));

  // ----- this ----------

  // 変数
  private boolean autoStart = false; // 自動スタートするか
  /**
   * When true, a box that reaches the red line is removed without points instead of ending the
   * game.
   */
  private boolean isInv = false; // 無敵(デバッグ用)
  private boolean isSpeedUp = false; // 速度アップ(デバッグ用)
  private boolean isPause = false; // ポーズ(デバッグ用)
  private int defaultScore = 0; // 初期スコア(デバッグ用)

  /**
   * Gates KeyEventHandler, and makes the start button end a running game before it starts a new
   * one.
   */
  private boolean isPlaying = false; // プレイ中か
  private boolean isHardMode = false; // ハードモードか
  /**
   * Set only after checkPlayerName accepts the name; each new manager adds it to its word list,
   * and a box showing exactly this word gets the last background and the name bonus.
   */
  private String playerName = ""; // プレイヤー名
  /**
   * Replaced in every StartGame; WordBoxManager reads its difficulty for fall speed and spawn
   * interval.
   */
  private Score score = null; // スコア
  /**
   * Set by drawDeadLine, which runs once after the first frame and again on each mode toggle;
   * WordBox.move compares box positions against it.
   */
  private double deadLineHeight = 0; // デッドラインの高さ(PlayAreaにおける高さ，上がりゼロ)
  /**
   * Derived from deadLineHeight and kept in ascending order, which getCheckPointPassCount relies
   * on to stop at the first checkpoint not yet passed.
   */
  private double[] checkPointHeight; // チェックポイントの高さ一覧

  // オブジェクト
  private StackPane rootPane = null;
  private Canvas mainCanvas = null;
  /**
   * Used only to draw the red line.
   */
  private GraphicsContext mainGC = null;
  private Top top = null;
  private Bottom bottom = null;
  private PlayArea playArea = null;
  private TitleLogo titleLogo = null;
  /**
   * One manager per game; StartGame destroys the previous one before creating the next.
   */
  private WordBoxManager manager = null;
  private Random random = new Random();
  /**
   * Runs each tick on the FX thread; additions and removals wait in the two pending lists and are
   * merged before the loop, so an updator can register or unregister during update without
   * changing the list being iterated.
   */
  private ArrayList<IUpdator> updatorList = new ArrayList<>();
  private ArrayList<IUpdator> addUpdatorList = new ArrayList<>();
  private ArrayList<IUpdator> removeUpdatorList = new ArrayList<>();

  // ゲーム開始時の動作
  @Override
  public void start(Stage stage) {
    // デバッグ設定の反映
    autoStart = DEBUG_MODE && DEBUG_AUTOSTART;
    // With DEBUG_MODE false the game waits for the start button, the score starts at 0 and boxes
    // reaching the line end the game.
    defaultScore = DEBUG_MODE ? DEBUG_DEFAULTSCORE : 0;
    isInv = DEBUG_MODE && DEBUG_INV;

    this.rootPane = new StackPane();
    // A null background lets the scene's bg.png fill show behind all panes.
    this.rootPane.setBackground(null);
    Scene scene = new Scene(this.rootPane, WINDOW_WIDTH, WINDOW_HEIGHT,
            new ImagePattern(new Image("bg.png")));
    // One handler for three key event types; it acts only on KEY_TYPED, which carries the typed
    // character.
    KeyEventHandler keyEventHandler = new KeyEventHandler();
    scene.setOnKeyTyped(keyEventHandler);
    scene.setOnKeyPressed(keyEventHandler);
    scene.setOnKeyReleased(keyEventHandler);

    stage.setScene(scene);
    stage.setTitle("タイピングゲーム");
    // Listens to every window event; the handler ends the process only when this main window is
    // hidden.
    stage.addEventHandler(WindowEvent.ANY, new WindowCloseHandler());
    stage.show();

    this.rootPane.requestFocus();

    // Builds the top bar, bottom bar, play area and title overlay before the layout pass below.
    this.initRootLayout();
    // Lays the scene out now, so playArea.getHeight() and the title's sizes are known when the
    // one-frame (ceil(1000 / 60) = 17 ms) waits below end, whether or not a pulse has run by then.
    this.rootPane.applyCss();
    this.rootPane.layout();

    PauseTransition p = new PauseTransition(Duration.millis(Math.ceil(1000.0 / this.FRAMERATE)));
    p.setOnFinished((ActionEvent e) -> {
      // The canvas is created only now because its height copies the laid-out play area's height.
      this.initCanvas();

      // Sets deadLineHeight and the checkpoint heights before the timer starts running updators.
      this.drawDeadLine();

      // Ticks every 1000 / 60 = 16 ms (integer division) on the timer's own thread; MainThread
      // hands each tick to the FX thread.
      new Timer().schedule(new MainThread(), 0, 1000 / this.FRAMERATE);

      if (this.autoStart) {
        // The handler never reads its event, so null is accepted here.
        new StartGameEventHandler().handle(null);
      }
    });
    p.play();
  }

  // レイアウトの初期化
  private void initRootLayout() {
    // TOP_LEFT makes the title overlay's translate offsets measure from the window's top-left
    // corner.
    this.rootPane.setAlignment(Pos.TOP_LEFT);

    BorderPane root = new BorderPane();
    // The BorderPane is added first, so the title controls added later by TitleLogo sit above it.
    this.rootPane.getChildren().add(root);

    this.top = new Top(root);
    this.bottom = new Bottom(root);
    this.playArea = new PlayArea(root);

    // Added to rootPane rather than the BorderPane, so the title floats over the bars and the play
    // area.
    this.titleLogo = new TitleLogo(this.rootPane);
  }

  // Canvasの設定(描画オブジェクト)
  private void initCanvas() {
    // Sized once; the canvas does not follow later changes to the play area's size.
    this.mainCanvas = new Canvas(this.WINDOW_WIDTH, this.playArea.getHeight());
    this.mainGC = this.mainCanvas.getGraphicsContext2D();
    // The canvas is the play area's first child, so word boxes added later draw over the red line.
    this.playArea.add(this.mainCanvas);
  }

  // デッドラインの描画
  private void drawDeadLine() {
    // Clearing first removes the previous line when the mode is toggled.
    this.mainGC.clearRect(0, 0, this.mainCanvas.getWidth(), this.mainCanvas.getHeight());
    double dlHeight = (!this.isHardMode) ? this.playArea.getHeight() * this.DEADLINE_HEIGHT_NORMAL
            : this.playArea.getHeight() * this.DEADLINE_HEIGHT_HARD;
    this.deadLineHeight = dlHeight;
    this.mainGC.setLineWidth(3);
    this.mainGC.setStroke(Color.RED);
    this.mainGC.strokeLine(0, dlHeight, this.playArea.getWidth(), dlHeight);

    // Checkpoints scale with the deadline, so they move whenever the line moves.
    this.getCheckPointHeight();
  }

  // チェックポイントの高さを計算して取得
  private void getCheckPointHeight() {
    this.checkPointHeight = new double[this.PLAYAREA_CHECKPOINT.length];
    for (int i = 0; i < this.checkPointHeight.length; i++) {
      // Example: a deadline at 736 gives checkpoints at 441.6 and 625.6.
      this.checkPointHeight[i] = this.PLAYAREA_CHECKPOINT[i] * this.deadLineHeight;
    }
  }

  // ゲームスタート
  private void StartGame() {
    // null only before the first game; otherwise the old manager is unregistered and its remaining
    // boxes are taken off screen.
    if (this.manager != null)
      this.manager.destroy();

    this.isPlaying = true;
    this.titleLogo.switchDisplay(false);
    // Name and mode are locked during play; the start button stays enabled and restarts the game.
    this.top.switchCanControl(false);
    this.score = new Score(this.defaultScore);

    this.bottom.displayPlayingAnnounce();
    this.bottom.displayScore(this.score.getScore());

    // Created after playerName is set, so the name enters this manager's word list; its
    // constructor queues it as an updator, so it first runs on the next tick.
    this.manager = new WordBoxManager();
    // currentWaitTime starts at 0, so the first update spawns boxes at once.
    this.manager.switchIsWorking(true);
  }

  // ゲーム終了
  private void EndGame() {
    this.isPlaying = false;
    // The stopped manager stays registered until the next StartGame destroys it, so the box that
    // reached the line stays on screen.
    this.manager.switchIsWorking(false);
    this.top.switchCanControl(true);
    this.titleLogo.switchDisplay(true);

    // Only the main line changes; the sub line keeps showing the final score.
    this.bottom.displayGameOver();
  }

  // 更新リストにアップデーターを追加する	
  private void addUpdatorList(IUpdator updator) {
    // Queues the updator for the next tick's merge, skipping one already registered or already
    // queued.
    if (!this.updatorList.contains(updator) && !this.addUpdatorList.contains(updator))
      this.addUpdatorList.add(updator);
  }

  // 更新リストからアップデーターを除外する
  private void removeUpdatorList(IUpdator updator) {
    // Queues removal only for an updator already merged; one still waiting in addUpdatorList is
    // not queued.
    if (this.updatorList.contains(updator) && !this.removeUpdatorList.contains(updator))
      this.removeUpdatorList.add(updator);
  }

  // 指定座標にRegionの中心が来るような原点座標を返す
  private Point2D toRegionPos(Region r, Point2D position) {
    // Example: a 300×30 label centred on (225, 380) gets origin (75, 365).
    double x = position.getX() - r.getWidth() / 2;
    double y = position.getY() - r.getHeight() / 2;
    return new Point2D(x, y);
  }

  // プレイヤー名のチェック
  private boolean checkPlayerName(String playerName) {
    // Checks run in order empty, non-ASCII, too long, and only the first failure is shown.
    if ("".equals(playerName)) {
      this.bottom.displayPlayerNameError(PlayerNameError.NONE);
      return false;
    }
    // U+0020–U+007E is printable ASCII including the space, so full-width or accented characters
    // are rejected.
    if (!playerName.matches("^[\\u0020-\\u007E]+$")) {
      this.bottom.displayPlayerNameError(PlayerNameError.CONTAINSEM);
      return false;
    }
    // Counts chars: 10 is accepted, 11 is rejected.
    if (playerName.length() > 10) {
      this.bottom.displayPlayerNameError(PlayerNameError.TOOLONG);
      return false;
    }
    return true;
  }

  // Y座標(PlayArea座標系)に対するチェックポイント通過数を取得
  private int getCheckPointPassCount(double y) {
    // Counts checkpoints whose height y has reached; with checkpoints 441.6 and 625.6, y 300 gives
    // 0, y 500 gives 1 and y 700 gives 2.
    int c = 0;
    for (int i = 0; i < this.checkPointHeight.length; i++) {
      if (y < this.checkPointHeight[i])
        return c;
      c++;
    }
    return c;
  }

  public static void main(String[] args) {
    launch(args);
  }

  // プレイヤー名のエラー
  private static enum PlayerNameError {
    NONE, CONTAINSEM, TOOLONG;
  }

  /**
   * diff is the number of seconds since the previous tick.
   */
  private interface IUpdator {
    // 更新処理
    public void update(double diff);
  }

  // 一意の単語ボックスを表す対象
  private interface IWordBox {
    // 単語ボックスの破壊
    public void destroy(WordBox wordBoxKey);
  }

  // ----- 内部クラス

  // スコア
  private class Score {
    /**
     * setScore updates score and difficulty together, so difficulty always matches the current
     * score.
     */
    private int score = 0;
    private int difficulty = 0;

    public Score() {
      this(0);
    }

    public Score(int defaultScore) {
      this.setScore(defaultScore);
    }

    public int getScore() {
      return this.score;
    }

    public int getDifficulty() {
      return this.difficulty;
    }

    public void setScore(int value) {
      // Negative totals are clamped to 0.
      if (value < 0)
        value = 0;
      this.score = value;
      // Integer division, e.g. 2500 / 1000 = 2.
      this.difficulty = this.score / Main.this.SCORE_DIFFICULTY_THRESHOLD;
    }

    public void addScore(int point) {
      this.setScore(this.getScore() + point);
    }

    /**
     * passCount must be 0–2 to index SCORE_CORRECT_POINT; an empty word adds nothing, which is how
     * a box cleared in invincible mode yields no points.
     */
    public void calculateAddScore(String word, int passCount) {
      if (word.equals(""))
        return;

      // Example: "apple" after one checkpoint gives 100 × 1.27³ × 1.25 ≈ 256.05.
      double actualPoint = Main.this.SCORE_BASE
              * Math.pow(Main.this.SCORE_CORRECT_COUNT, Math.max(word.length() - 2, 0))
              * Main.this.SCORE_CORRECT_POINT[passCount];
      // Hard mode doubles the total, e.g. 256.05 becomes 512.10; with the name bonus the factor is
      // 4.
      if (Main.this.isHardMode)
        actualPoint *= 2.0;
      if (word.equals(Main.this.playerName))
        actualPoint *= Main.this.SCORE_CORRECT_PLAYERNAME;
      // Rounds up, so 256.05 scores 257.
      this.addScore((int) Math.ceil(actualPoint));
    }
  }

  // タイトルロゴ(タイトル画面 / ゲーム終了時に表示)
  private class TitleLogo {
    private Label lb_logo = null;
    private Label lb_sub = null;
    private Button btn_tutorial = null;
    private Stage tutorialStage = null;

    public TitleLogo(StackPane root) {
      Font font = new Font("HGPｺﾞｼｯｸE", 20);
      CornerRadii cornerRadii = new CornerRadii(5.0);

      this.lb_logo = new Label("落ちものタイピングゲーム");
      // Negative insets paint the grey background 3 px beyond the label's bounds.
      this.lb_logo.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, cornerRadii, new Insets(-3.0))));
      this.lb_logo.setFont(font);
      this.lb_logo.setAlignment(Pos.CENTER);
      // A lower view order draws in front of sibling nodes with order 0.
      this.lb_logo.setViewOrder(-1.0);

      this.lb_sub = new Label("プレイヤー名を入力後、スタートボタンを押して開始してください");
      this.lb_sub.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, cornerRadii, new Insets(-3.0))));
      this.lb_sub.setFont(new Font(font.getName(), 15));
      this.lb_sub.setAlignment(Pos.CENTER);
      this.lb_sub.setViewOrder(-1.0);

      this.btn_tutorial = new Button("～遊び方～");
      this.btn_tutorial.addEventHandler(ActionEvent.ANY, new TutorialEventHandler());
      this.btn_tutorial.setFont(new Font(font.getName(), 13));
      this.btn_tutorial.setViewOrder(-1.0);

      // Centring on x = 225 (half the window width) needs the label and button sizes, which
      // start() lays out before this one-frame wait ends.
      PauseTransition p = new PauseTransition(Duration.millis(Math.ceil(1000.0 / Main.this.FRAMERATE)));
      // 再配置(各Pane系座標は原点が左上にあるため，各ラベル・ボタンの中央が引数として渡した座標に来るように移動)
      p.setOnFinished((ActionEvent event) -> {
        Point2D logoPos = Main.this.toRegionPos(this.lb_logo, new Point2D(225, 380));
        Point2D subPos = Main.this.toRegionPos(this.lb_sub, new Point2D(225, 420));
        Point2D btnPos = Main.this.toRegionPos(this.btn_tutorial, new Point2D(225, 460));
        this.lb_logo.setTranslateX(logoPos.getX());
        this.lb_logo.setTranslateY(logoPos.getY());
        this.lb_sub.setTranslateX(subPos.getX());
        this.lb_sub.setTranslateY(subPos.getY());
        this.btn_tutorial.setTranslateX(btnPos.getX());
        this.btn_tutorial.setTranslateY(btnPos.getY());
      });
      p.play();

      // Added to the StackPane with no size constraint; the one-frame wait above then moves each
      // control into place by translation.
      root.getChildren().addAll(this.lb_logo, this.lb_sub, this.btn_tutorial);
    }

    // 表示の切り替え
    public void switchDisplay(boolean display) {
      // Hidden when a game starts and shown again at game over.
      this.lb_logo.setVisible(display);
      this.lb_sub.setVisible(display);
      this.btn_tutorial.setVisible(display);
    }

    // ----- 内部クラス

    // 遊び方ウィンドウを開く
    private class TutorialEventHandler implements EventHandler<ActionEvent> {
      @Override
      public void handle(ActionEvent event) {
        // すでに開いている場合(表示されている場合)は閉じる
        if (tutorialStage != null && tutorialStage.isShowing()) tutorialStage.close();
        // Any open tutorial window is closed first, so each click leaves exactly one window open,
        // newly built.
        tutorialStage = new Stage();

        // 遊び方ウィンドウの作成
        Font f = new Font("HGPｺﾞｼｯｸE", 16);
        VBox vb = new VBox();
        vb.setAlignment(Pos.TOP_LEFT);
        vb.setPadding(new Insets(10.0));
        vb.setSpacing(5.0);
        Label lb_h = new Label("【遊び方】"), lb_scoreH = new Label("【スコアを伸ばすコツ】"), lb_nameH = new Label("【名前の活用法】");
        Label lb_rule = new Label("　上から降ってくるワードボックスをタイピングして赤い線に触れるまでに壊せ！！"),
              lb_score = new Label("　文字数の多いワードボックスほどスコアが高い。優先的に消すとよい。また、赤い線に近いワードボックスほどスコアが高くなる。できるだけ引き付けて消すと効率がよい。赤い線に近づいたワードボックスは色が変わるので目印にしよう。\n　ハードモードでは、赤い線が上昇する。難易度が高い代わりに、スコアが倍になるため、挑戦してみよう。"),
              lb_name = new Label("　設定した名前がワードボックスとして降ってくる。消すことができればスコアを大量に獲得獲得できる。上記の特性（文字数，赤い線との距離）が適用されるので、長い名前の方がスコアが高くなるが、あえて短くして入力時間を短縮するという方法もある。");
        lb_h.setFont(f);
        lb_scoreH.setFont(f);
        lb_nameH.setFont(f);
        lb_rule.setFont(new Font(f.getName(), 13));
        lb_score.setFont(new Font(f.getName(), 13));
        lb_name.setFont(new Font(f.getName(), 13));
        lb_rule.setWrapText(true);
        lb_score.setWrapText(true);
        lb_name.setWrapText(true);

        vb.getChildren().addAll(lb_h, lb_rule, lb_scoreH, lb_score, lb_nameH, lb_name);

        // The tutorial content is shown in a fixed 400×450 window.
        Scene scene = new Scene(vb, 400, 450);

        tutorialStage.setScene(scene);
        tutorialStage.setTitle("タイピングゲーム(チュートリアル)");
        tutorialStage.show();
      }
    }
  }

  // 上のUI
  private class Top {
    private TextField tf_playerName = null;
    private CheckBox cb_isHard = null;

    public Top(BorderPane root) {
      Font f = new Font("HGPｺﾞｼｯｸE", 12);
      Font f2 = new Font(f.getName(), 14);
      HBox hbTop = new HBox();
      hbTop
              .setBackground(new Background(new BackgroundFill(Color.LIGHTSTEELBLUE, null, null)));
      hbTop.setTranslateX(0.0);
      hbTop.setTranslateY(0.0);
      hbTop.setAlignment(Pos.CENTER_LEFT);
      hbTop.setPadding(new Insets(5.0));
      hbTop.setSpacing(5.0);
      hbTop.setViewOrder(0.0);

      // 各項目の追加
      Label lb_playerName = new Label("プレイヤー名：");
      lb_playerName.setFont(f);
      Tooltip tt_playerName = new Tooltip("プレイヤー名がブロックとして落ちてきます\n通常のブロックよりも高得点です");
      tt_playerName.setFont(f2);
      lb_playerName.setTooltip(tt_playerName);

      this.tf_playerName = new TextField();
      this.tf_playerName.setPromptText("Player");
      this.tf_playerName.setMaxWidth(110);
      // The prefilled name passes checkPlayerName, so the automatic start can go ahead.
      if (Main.this.autoStart)
        this.tf_playerName.setText("Player");

      this.cb_isHard = new CheckBox("ハードモード");
      this.cb_isHard.setFont(f);
      this.cb_isHard.setId("isHard");
      // Toggling redraws the red line and recomputes the checkpoints right away.
      this.cb_isHard.addEventHandler(ActionEvent.ANY, new SwitchModeEventHandler());
      Tooltip tt_ishard = new Tooltip("赤いラインが上昇します");
      tt_ishard.setFont(f2);
      this.cb_isHard.setTooltip(tt_ishard);

      // A spacer that grows to fill spare width, pushing the start button to the right edge.
      Region r = new Region();
      Button btn_gameStart = new Button("ゲームスタート");
      btn_gameStart.setGraphic(new ImageView(new Image("Play.png")));
      btn_gameStart.setContentDisplay(ContentDisplay.RIGHT);
      btn_gameStart.setFont(f);
      btn_gameStart
              .setBackground(new Background(new BackgroundFill(Color.WHITE, new CornerRadii(15.0), null)));
      // Stays enabled during play; pressing it ends the current game and starts a new one.
      btn_gameStart.addEventHandler(ActionEvent.ANY, new StartGameEventHandler());

      HBox.setHgrow(r, Priority.ALWAYS);

      hbTop.getChildren().addAll(lb_playerName, tf_playerName, cb_isHard, r, btn_gameStart);

      root.setTop(hbTop);
    }

    // プレイヤー名の取得
    public String getPlayerName() {
      return this.tf_playerName.getText();
    }

    // 操作の可否の切り替え
    public void switchCanControl(boolean canControl) {
      // Disabling both controls fixes the name and mode for the whole game.
      this.tf_playerName.setDisable(!canControl);
      this.cb_isHard.setDisable(!canControl);
    }
  }

  // 下のUI
  private class Bottom {
    private Label lb_announce = null;
    private Label lb_subAnnounce = null;

    public Bottom(BorderPane root) {
      Font f = new Font("HGPｺﾞｼｯｸE", 14);
      VBox vbBotom = new VBox();
      vbBotom.setBackground(
              new Background(new BackgroundFill(Color.LIGHTSTEELBLUE, null, null)));
      vbBotom.setTranslateX(0.0);
      vbBotom.setTranslateY(0.0);
      vbBotom.setPadding(new Insets(5.0));
      vbBotom.setViewOrder(0.0);

      this.lb_announce = new Label();
      this.lb_announce.setFont(f);
      this.lb_announce.setWrapText(true);

      this.lb_subAnnounce = new Label();
      this.lb_subAnnounce.setFont(f);
      this.lb_subAnnounce.setWrapText(true);

      vbBotom.getChildren().addAll(this.lb_announce, this.lb_subAnnounce);

      root.setBottom(vbBotom);

      // Starts with the title instructions and an empty sub line.
      this.displayTitleAnnounce();
    }

    // アナウンスの表示(タイトル画面時)
    public void displayTitleAnnounce() {
      this.lb_announce.setTextFill(Color.BLACK);
      this.lb_subAnnounce.setTextFill(Color.BLACK);
      this.lb_announce.setText("プレイヤー名は半角, 10文字以内です。");
      this.lb_subAnnounce.setText("");
    }

    // 表示：プレイヤー名のエラー
    public void displayPlayerNameError(PlayerNameError playerNameError) {
      String text = "";
      switch (playerNameError) {
        case NONE: // 入力なし
          text = "プレイヤー名を入力してください";
          break;
        case CONTAINSEM: // 半角以外の文字列を許可しない
          text = "プレイヤー名はすべて半角にしてください";
          break;
        case TOOLONG: // 11文字以上 -> エラー
          text = "プレイヤー名は10文字以内にしてください";
          break;
        default:
          text = "Error";
          break;
      }
      // Errors show in red on the sub line; displayScore sets it back to black.
      this.lb_subAnnounce.setTextFill(Color.RED);
      this.lb_subAnnounce.setText(text);
    }

    // アナウンスの表示(プレイ中)
    public void displayPlayingAnnounce() {
      this.lb_announce.setTextFill(Color.BLACK);
      // Leaves the sub line alone; StartGame fills it with the score right after.
      this.lb_announce.setText("ブロックが赤い線に触れる前に破壊してください");
    }

    // アナウンスの表示(スコア)
    public void displayScore(int score) {
      this.lb_subAnnounce.setTextFill(Color.BLACK);
      this.lb_subAnnounce.setText("スコア：" + score);
    }

    // ゲームオーバーの表示
    public void displayGameOver() {
      // Text colour and the sub line are left as they were.
      this.lb_announce.setText("ゲームオーバーです。お疲れさまでした。");
    }
  }

  // プレイ領域
  private class PlayArea {
    private StackPane _playArea = null;

    public PlayArea(BorderPane root) {
      this._playArea = new StackPane();
      this._playArea.setAlignment(Pos.TOP_LEFT);
      // View order 1 puts the play area behind the top and bottom bars, so boxes entering from
      // above slide out from under the top bar.
      this._playArea.setViewOrder(1.0);

      root.setCenter(this._playArea);
    }

    // 高さ
    public double getHeight() {
      return this._playArea.getHeight();
    }

    // 幅
    public double getWidth() {
      return this._playArea.getWidth();
    }

    // PlayAreaにノードを追加する
    public void add(Node n) {
      ObservableList<Node> list = this._playArea.getChildren();
      // The contains check keeps repeat adds harmless; JavaFX throws if the same node is added
      // twice to one parent.
      if (!list.contains(n))
        list.add(n);
    }

    // PlayAreaからノードを削除する
    public void remove(Node n) {
      ObservableList<Node> list = this._playArea.getChildren();
      // Removing a node that is already gone is a no-op.
      if (list.contains(n))
        list.remove(n);
    }

    // PlayArea座標系としてのPoint2Dを返却する(本スクリプト内にて使用)
    private Point2D toPlayAreaPos(Point2D scenePos) {
      if (this._playArea == null)
        return scenePos;
      // A scene y of 0 becomes negative here by the height of everything above the play area, so
      // new boxes start hidden behind the top bar.
      return this._playArea.sceneToLocal(scenePos.getX(), scenePos.getY());
    }

    // シーン(Scene)座標系としてのPoint2Dを返却する(toPlayAreaの逆)
    private Point2D toScenePos(Point2D playAreaPos) {
      if (this._playArea == null)
        return playAreaPos;
      return this._playArea.localToScene(playAreaPos.getX(), playAreaPos.getY());
    }
  }

  // 単語ボックス管理クラス
  private class WordBoxManager implements IUpdator {
    /**
     * Runs one game's boxes: spawns them on a random timer, moves and draws them each tick, passes
     * typed characters to them and reacts when one is completed or reaches the line. Indexes 0–2
     * of this list follow passCount; the last index is reserved for the name box.
     */
    private Background[] bgList = null;
    private Border border = null;
    private Font font = null;
    /**
     * A per-game copy of the word list plus the player name, so the name is drawn with the same
     * chance as any single list word.
     */
    private ArrayList<String> wordContainer;
    private boolean isWorking = false;
    /**
     * Seconds since the last spawn, compared with currentWaitTime.
     */
    private double currentTime = 0;
    private double currentWaitTime = 0;
    /**
     * Boxes change through the pending lists, which are merged at the start of update.
     */
    private ArrayList<WordBox> wordBoxList = new ArrayList<>();
    private ArrayList<WordBox> addWordBoxList = new ArrayList<>();
    private ArrayList<WordBox> removeWordBoxList = new ArrayList<>();

    public WordBoxManager() {
      CornerRadii cr = new CornerRadii(10.0);
      this.bgList = new Background[] {
              new Background(new BackgroundFill(Color.GREENYELLOW, cr, Insets.EMPTY)),
              new Background(new BackgroundFill(Color.YELLOW, cr, Insets.EMPTY)),
              new Background(new BackgroundFill(Color.ORANGERED, cr, Insets.EMPTY)),
              new Background(new BackgroundFill(Color.HOTPINK, cr, Insets.EMPTY))
      };
      this.border = new Border(new BorderStroke(Color.MIDNIGHTBLUE, BorderStrokeStyle.SOLID, cr,
              BorderWidths.DEFAULT, Insets.EMPTY));
      this.font = new Font("Arial Bold", 27);

      this.wordContainer = new ArrayList<String>(Main.this.WORDCONTAINER);
      // If the name equals a list word, that word appears twice and is drawn twice as often.
      this.wordContainer.add(Main.this.playerName);

      Main.this.addUpdatorList(this);
    }

    // 更新処理
    @Override
    public void update(double diff) {
      // After game over nothing moves, spawns or redraws.
      if (!this.isWorking)
        return;

      // Adds are merged before removes, so a box queued in both ends up removed.
      this.wordBoxList.addAll(this.addWordBoxList);
      this.wordBoxList.removeAll(this.removeWordBoxList);
      this.addWordBoxList.clear();
      this.removeWordBoxList.clear();

      // Callbacks fired from move only queue removals or take boxes off screen, so this loop's
      // list is not changed while it runs.
      for (WordBox wb : this.wordBoxList) {
        wb.move(diff);
        wb.draw();
      }

      // Spawns when the wait has elapsed or no box is live.
      if (this.currentTime >= this.currentWaitTime || this.wordBoxList.size() == 0) {
        int genCount = this.getGenerateCount();
        for (int i = 0; i < genCount; i++)
          this.generate();
        // The next wait is drawn after each spawn, using the difficulty at that moment.
        this.currentWaitTime = this.getWaitTime();
        this.currentTime = 0;
      }
      // Added after the reset, so this frame counts toward the new wait.
      this.currentTime += diff;
    }

    // キーイベント
    public void keyEvent(String typed) {
      // Iterates over a copy; every box receives the character, and each whose next letter matches
      // advances, so one keystroke can progress several boxes.
      for (WordBox e : new ArrayList<>(this.wordBoxList))
        e.checkCharcter(typed);
    }

    // 動作中かの切り替え
    public void switchIsWorking(boolean isWorking) {
      this.isWorking = isWorking;
    }

    // 破壊メソッド
    private void destroy() {
      // Unregisters the manager and removes its boxes from the play area; the lists are left as
      // they are because the manager is discarded.
      Main.this.removeUpdatorList(this);
      for (WordBox wb : this.wordBoxList)
        wb.destroy();
    }

    // 生成イベント
    private void generate() {
      String word = this.getRandomWord();
      Point2D pos = new Point2D(this.getXPosition(word, this.font), 0);
      // Speed is fixed when a box spawns, so later difficulty rises do not speed up boxes already
      // falling.
      double spped = Main.this.SPPED_BASE + Main.this.SPPED_CORRECT * Main.this.score.getDifficulty();
      WordBox wb = new WordBox(word, pos, this.bgList, this.border, this.font, spped, (WordBox instance) -> {
        this.defeatedEvent(instance);
      }, (WordBox instance) -> {
        this.gameOverEvent(instance);
      });
      // Queued, so the box first moves on the next update.
      this.addWordBoxList.add(wb);
    }

    private double getXPosition(String word, Font font) {
      Text wordObj = new Text(word);
      wordObj.setFont(font);
      // Half the box width: text width plus the TextFlow's 10 px padding on each side.
      double wordDrawMarginHalfWidth = (wordObj.getLayoutBounds().getWidth() + 20) / 2;
      // Example: 100 px of text gives a half-width of 60, so the centre x falls in [60, 390).
      return Main.this.random.nextDouble()
              * (Main.this.WINDOW_WIDTH - wordDrawMarginHalfWidth - wordDrawMarginHalfWidth)
              + wordDrawMarginHalfWidth;
    }

    private double getWaitTime() {
      // A uniform factor in [0.875, 1.25).
      double modify = Main.this.random.nextDouble()
              * (Main.this.GENERATEINTERVAL_MAXRATE - Main.this.GENERATEINTERVAL_MINRATE)
              + Main.this.GENERATEINTERVAL_MINRATE;
      return Math.max((Main.this.GENERATEINTERVAL_BASE
              - (Main.this.GENERATEINTERVAL_CORRECT * Main.this.score.getDifficulty()))
              * modify, 1.6);
    }

    // wordContainerからランダムな単語を取得する
    private String getRandomWord() {
      int index = Main.this.random.nextInt(this.wordContainer.size());
      return this.wordContainer.get(index);
    }

    // 一度に生成する単語ボックスの数をGENERWTECOUNT_RATEDATAから確率的に取得して返す
    private int getGenerateCount() {
      // patern is 0–100: 0–79 gives 1 box, 80–94 gives 2, 95–98 gives 3, 99 gives 4.
      int patern = Main.this.random.nextInt(100 + 1);
      int maxChecker = 0;
      for (int i = 0; i < Main.this.GENERWTECOUNT_RATEDATA.length; i++) {
        maxChecker += Main.this.GENERWTECOUNT_RATEDATA[i][1];
        if (patern < maxChecker)
          return Main.this.GENERWTECOUNT_RATEDATA[i][0];
      }
      // Reached only when patern is 100.
      return 1;
    }

    // ゲームオーバーイベント
    private void gameOverEvent(WordBox instance) {
      // Stops the manager first, then removes every box except the one that reached the line,
      // which stays visible.
      this.switchIsWorking(false);
      for (WordBox wb : this.wordBoxList)
        if (wb != instance)
          wb.destroy();
      Main.this.EndGame();
    }

    // 破壊イベント
    private void defeatedEvent(WordBox wordBox) {
      // Checks the pending removal list so a box completed twice within one frame scores only
      // once.
      if (this.wordBoxList.contains(wordBox) && !this.removeWordBoxList.contains(wordBox)) {
        this.removeWordBoxList.add(wordBox);
        // passCount is the value from the box's most recent move.
        Main.this.score.calculateAddScore(wordBox.getWord(), wordBox.getPassCount());
        Main.this.bottom.displayScore(Main.this.score.getScore());
      }
    }
  }

  // 単語ボックス
  private class WordBox {
    /**
     * One falling word: tracks its position and typed progress, colours itself by checkpoint band
     * and reports completion or reaching the line through its two callbacks.
     */
    private String word_origin = null;
    private Point2D position = null;
    private int passCount = 0;
    private Background[] bgList = null;
    private double speed = 0;
    private Consumer<WordBox> defeatedEvent = null;
    private Consumer<WordBox> gameOverEvent = null;

    /**
     * word_entered followed by word_notYet always spells the word the box started with.
     */
    private String word_entered = null;
    private String word_notYet = null;

    private TextFlow tf = null;
    private Text text_entered = null;
    private Text text_notYet = null;

    private boolean isPlayerName = false;

    /**
     * Lets draw skip its first call.
     */
    private boolean once = false;

    public WordBox(String word, Point2D position, Background[] bgList, Border border, Font font,
            double speed, Consumer<WordBox> defeatedEvent, Consumer<WordBox> gameOverEvent) {
      this.word_origin = word;
      this.word_entered = "";
      this.word_notYet = this.word_origin;

      // Any box whose word equals the player name counts as the name box, including a list word
      // that happens to match.
      this.isPlayerName = this.word_origin.equals(Main.this.playerName);

      // The spawn point is given in scene coordinates and stored in play-area coordinates.
      this.position = Main.this.playArea.toPlayAreaPos(position);
      this.bgList = bgList;
      this.speed = speed;

      this.tf = new TextFlow();
      // The name box takes the last background; other boxes start on the first.
      this.tf.setBackground(this.bgList[(this.isPlayerName) ? this.bgList.length - 1 : 0]);
      this.tf.setBorder(border);
      this.tf.setPadding(new Insets(10.0));
      this.tf.setTextAlignment(TextAlignment.CENTER);
      // USE_PREF_SIZE keeps the StackPane from stretching the box to the full play area.
      this.tf.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
      this.text_entered = new Text("");
      this.text_entered.setFont(font);
      this.text_entered.setFill(Color.RED);
      this.text_notYet = new Text(this.word_notYet);
      this.text_notYet.setFont(font);
      this.text_notYet.setFill(Color.BLACK);
      this.tf.getChildren().addAll(this.text_entered, this.text_notYet);

      Main.this.playArea.add(this.tf);
      // Hidden until draw has positioned it.
      this.tf.setVisible(false);

      this.defeatedEvent = defeatedEvent;
      this.gameOverEvent = gameOverEvent;
    }

    // Character判定
    public void checkCharcter(String typed) {
      // A finished box or an empty character is ignored.
      if (this.word_notYet.equals("") || typed.equals(""))
        return;
      // Compares one character, case-sensitively, so "A" does not advance "apple".
      String checker = this.word_notYet.substring(0, 1);
      if (checker.equals(typed)) {
        this.word_notYet = this.word_notYet.substring(1);
        this.word_entered += checker;
        this.text_entered.setText(this.word_entered);
        this.text_notYet.setText(this.word_notYet);
        // Completion fires from inside the key handler, before the next frame.
        if (this.word_notYet.equals(""))
          this.defeated();
      }
    }

    // 移動
    public void move(double diff) {
      // speed is in px/s and diff in seconds; 24 px/s over 0.016 s moves 0.384 px.
      this.position = this.position.add(0.0, this.speed * diff);
      // translateY uses position y directly, so this fires when the box's top edge reaches the
      // line.
      if (this.position.getY() >= Main.this.deadLineHeight) {
        if (!Main.this.isInv)
          this.gameOverEvent.accept(this);
        else {
          // Clears the word so calculateAddScore adds nothing for this box.
          this.word_origin = "";
          this.defeated();
        }
        // Skips the passCount update for a box that is leaving.
        return;
      }
      // Recomputed every frame from the current y.
      this.passCount = Main.this.getCheckPointPassCount(this.position.getY());
    }

    // 描画
    public void draw() {
      // The first call only sets the flag; positioning starts from the second frame, after the
      // TextFlow has been added and laid out.
      if (!this.once) {
        this.once = true;
        return;
      }
      // Subtracting half the width centres the box on position x.
      this.tf.setTranslateX(this.position.getX() - this.tf.getWidth() / 2);
      this.tf.setTranslateY(this.position.getY());
      // The colour follows passCount, 0–2, for every box except the name box.
      if (!this.isPlayerName)
        this.tf.setBackground(this.bgList[this.passCount]);
      if (!this.tf.isVisible())
        this.tf.setVisible(true);
    }

    // 撃破
    public void defeated() {
      // Scores the box before taking it off screen.
      this.defeatedEvent.accept(this);
      this.destroy();
    }

    // 破壊
    public void destroy() {
      Main.this.playArea.remove(this.tf);
    }

    // ワード取得
    public String getWord() {
      return this.word_origin;
    }

    // passCount取得
    public int getPassCount() {
      return this.passCount;
    }
  }

  // ----- ---------- イベント ----------

  // メインループ
  private class MainThread extends TimerTask {
    /**
     * Set when the task is created, so the first diff is near 0.
     */
    private long pre = System.currentTimeMillis();

    @Override
    public void run() {
      long now = System.currentTimeMillis();
      // Wall-clock seconds since the previous run.
      double diff = (now - this.pre) / 1000.0;
      this.pre = now;

      // All updator and UI work runs on the FX thread; diff is computed here on the timer thread.
      Platform.runLater(() -> {
        Main.this.updatorList.addAll(Main.this.addUpdatorList);
        Main.this.updatorList.removeAll(Main.this.removeUpdatorList);
        Main.this.addUpdatorList.clear();
        Main.this.removeUpdatorList.clear();

        for (IUpdator updator : Main.this.updatorList)
          updator.update(diff);
      });
    }
  }

  // ゲームモード変更イベント
  private class SwitchModeEventHandler implements EventHandler<ActionEvent> {
    @Override
    public void handle(ActionEvent event) {
      // The handler is attached only to the mode checkbox, so the target is that checkbox.
      CheckBox cb = (CheckBox) event.getTarget();
      Main.this.isHardMode = cb.isSelected();
      // The checkbox is disabled during play, so the line only moves between games.
      Main.this.drawDeadLine();
    }
  }

  // キーイベント
  private class KeyEventHandler implements EventHandler<KeyEvent> {
    @Override
    public void handle(KeyEvent event) {
      // Keys are ignored on the title and game-over screens.
      if (Main.this.isPlaying == false)
        return;

      // Only KEY_TYPED carries the character; pressed and released events pass through.
      if (event.getEventType() == KeyEvent.KEY_TYPED) {
        String typed = event.getCharacter();
        Main.this.manager.keyEvent(typed);
      }
    }
  }

  // ゲーム開始イベント
  private class StartGameEventHandler implements EventHandler<ActionEvent> {
    @Override
    public void handle(ActionEvent event) {
      // A running game is ended first, so the button restarts.
      if (Main.this.isPlaying)
        Main.this.EndGame();

      String playerName = Main.this.top.getPlayerName();
      // On an invalid name this returns with any previous game already ended and the error shown.
      if (!Main.this.checkPlayerName(playerName))
        return;
      // Set before StartGame so the new manager adds this name to its word list.
      Main.this.playerName = playerName;

      Main.this.StartGame();
      // Puts keyboard focus back on the root pane after the button click.
      Main.this.rootPane.requestFocus();
    }
  }

  // ウィンドウ閉じるイベント
  private class WindowCloseHandler implements EventHandler<WindowEvent> {
    @Override
    public void handle(WindowEvent event) {
      // Only WINDOW_HIDDEN on the main stage exits; System.exit also stops the Timer thread
      // started in start.
      if (event.getEventType() == WindowEvent.WINDOW_HIDDEN)
        System.exit(0);
    }
  }
}
