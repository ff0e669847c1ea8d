import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.service.query.NodeQuery;
import org.testfx.util.WaitForAsyncUtils;

// Drives Main's real window headless (Monocle, set in pom.xml): one test for each thing the
// program offers, then the rules they rest on.
class MainTest {
  private final FxRobot robot = new FxRobot();
  private Stage stage;

  // Starts a new Main on the primary stage, which is never hidden: Main ends the JVM when it is.
  @BeforeEach
  void startMain() throws Exception {
    FxToolkit.registerPrimaryStage();
    this.stage = FxToolkit.setupStage((Stage s) -> {
      new Main().start(s);
      // A first frame as slow as a real display's: no pulse runs before Main's one-frame wait ends.
      this.robot.sleep(50);
    });
    this.robot.sleep(200);
  }

  // The title screen with the title block centred and the red line near the bottom.
  @Test
  void startShowsTitleScreen() throws Exception {
    assertEquals("タイピングゲーム", this.stage.getTitle());
    assertEquals(450, this.stage.getScene().getWidth());
    assertEquals(900, this.stage.getScene().getHeight());
    Label logo = (Label) this.find("落ちものタイピングゲーム");
    Bounds b = logo.localToScene(logo.getBoundsInLocal());
    assertEquals(225, b.getCenterX(), 1);
    assertTrue(logo.isVisible() && this.find("～遊び方～").isVisible());
    this.find("プレイヤー名は半角, 10文字以内です。");
    double height = this.canvas().getHeight();
    int y = this.redLineY();
    assertTrue(y > 0.85 * height && y < height, "red line at " + y + " of " + height);
  }

  // ～遊び方～ opens the tutorial; pressed again, the old one closes and a new one opens.
  @Test
  void tutorialButtonKeepsOneTutorialOpen() {
    Node button = this.find("～遊び方～");
    this.robot.clickOn(button);
    List<Stage> open = this.tutorials();
    assertEquals(1, open.size());
    Stage first = open.get(0);
    // Moved aside as a user would, since it opens over the button.
    this.robot.interact(() -> first.setX(0));
    this.robot.clickOn(button);
    open = this.tutorials();
    assertEquals(1, open.size());
    assertNotSame(first, open.get(0));
    this.robot.interact(open.get(0)::close);
  }

  // Ticking ハードモード raises the red line by 0.22 of the play area; unticking lowers it.
  @Test
  void hardModeMovesRedLine() throws Exception {
    int normal = this.redLineY();
    this.robot.clickOn(this.find("#isHard"));
    int hard = this.redLineY();
    assertEquals(0.22 * this.canvas().getHeight(), normal - hard, 3);
    this.robot.clickOn(this.find("#isHard"));
    assertEquals(normal, this.redLineY());
  }

  // Empty, non-ASCII and 11-letter names are refused in red; 10 letters start the game.
  @Test
  void playerNameIsCheckedOnStart() {
    TextField name = (TextField) this.find(".text-field");
    String[][] refused = { { "", "プレイヤー名を入力してください" },
            { "たろう", "プレイヤー名はすべて半角にしてください" },
            { "abcdefghijk", "プレイヤー名は10文字以内にしてください" } };
    for (String[] c : refused) {
      this.robot.interact(name::clear);
      this.robot.clickOn(name).write(c[0]);
      this.robot.clickOn(this.find("ゲームスタート"));
      assertEquals(Color.RED, ((Label) this.find(c[1])).getTextFill());
      assertTrue(this.find("落ちものタイピングゲーム").isVisible());
      assertFalse(name.isDisabled());
    }
    this.robot.interact(name::clear);
    this.robot.clickOn(name).write("abcdefghij");
    this.robot.clickOn(this.find("ゲームスタート"));
    this.find("ブロックが赤い線に触れる前に破壊してください");
    assertEquals("スコア：0", this.scoreText());
    assertFalse(this.find("落ちものタイピングゲーム").isVisible());
    assertTrue(name.isDisabled() && this.find("#isHard").isDisabled());
  }

  // A wrong key changes nothing, a right one turns red, the whole word scores and removes the box.
  @Test
  void typingWordDestroysBoxAndScores() {
    TextFlow box = this.startWithOneBox();
    String word = this.word(box);
    Text entered = (Text) box.getChildren().get(0);
    this.robot.write("#");
    assertEquals("", entered.getText());
    assertEquals("スコア：0", this.scoreText());
    this.robot.write(word.substring(0, 1));
    assertEquals(word.substring(0, 1), entered.getText());
    assertEquals(Color.RED, entered.getFill());
    this.robot.write(word.substring(1));
    assertNull(box.getParent());
    assertEquals("スコア：" + this.points(word, 1), this.scoreText());
  }

  // With no typing, a box reaching the line ends the game and shows the title again.
  @Test
  void boxReachingLineEndsGame() throws Exception {
    TextFlow box = this.startWithOneBox();
    WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS,
            () -> this.from().lookup("ゲームオーバーです。お疲れさまでした。").tryQuery().isPresent());
    // The box that ended the game stays, coloured for both checkpoints passed (pink if the name).
    Color c = (Color) box.getBackground().getFills().get(0).getFill();
    assertTrue(c.equals(Color.ORANGERED) || c.equals(Color.HOTPINK), c.toString());
    assertTrue(this.find("落ちものタイピングゲーム").isVisible());
    assertFalse(this.find(".text-field").isDisabled() || this.find("#isHard").isDisabled());
  }

  // ゲームスタート during a game starts afresh at スコア：0 with the old boxes gone.
  @Test
  void startDuringGameRestarts() throws Exception {
    TextFlow box = this.startWithOneBox();
    this.robot.write(this.word(box));
    assertFalse("スコア：0".equals(this.scoreText()));
    WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !this.boxes().isEmpty());
    Set<TextFlow> old = this.boxes();
    this.robot.clickOn(this.find("ゲームスタート"));
    assertEquals("スコア：0", this.scoreText());
    assertTrue(old.stream().allMatch((TextFlow t) -> t.getParent() == null));
    assertFalse(this.find("落ちものタイピングゲーム").isVisible());
  }

  // Hiding the main window ends the process, though the game loop's timer still runs.
  @Test
  void hidingMainWindowEndsProcess() throws Exception {
    List<String> cmd = new ArrayList<>(List.of(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
    for (String key : List.of("glass.platform", "monocle.platform", "prism.order", "headless.geometry"))
      cmd.add("-D" + key + "=" + System.getProperty(key));
    cmd.add(HideMainWindow.class.getName());
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    try {
      assertTrue(p.waitFor(30, TimeUnit.SECONDS), "still running after the window was hidden");
      assertEquals(0, p.exitValue());
    } finally {
      p.destroyForcibly();
    }
  }

  // Hard mode doubles a word's points.
  @Test
  void hardModeDoublesPoints() {
    this.robot.clickOn(this.find("#isHard"));
    TextFlow box = this.startWithOneBox();
    this.robot.write(this.word(box));
    assertEquals("スコア：" + this.points(this.word(box), 2), this.scoreText());
  }

  // Starts Main as its main() does, and hides its window every two seconds once it is up.
  static class HideMainWindow {
    public static void main(String[] args) {
      Thread hide = new Thread(() -> {
        while (true) {
          try {
            Thread.sleep(2000);
            Platform.runLater(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
          } catch (IllegalStateException | InterruptedException e) {
            // The toolkit is not up yet: try again.
          }
        }
      });
      hide.setDaemon(true);
      hide.start();
      Main.main(args);
    }
  }

  // Starts a game as "Taro", again until its first batch is one box, and returns that box.
  private TextFlow startWithOneBox() {
    this.robot.clickOn(this.find(".text-field")).write("Taro");
    Set<TextFlow> boxes;
    do {
      this.robot.clickOn(this.find("ゲームスタート"));
      try {
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !this.boxes().isEmpty());
      } catch (Exception e) {
        throw new AssertionError("no box fell", e);
      }
      WaitForAsyncUtils.waitForFxEvents();
      boxes = this.boxes();
    } while (boxes.size() != 1);
    return boxes.iterator().next();
  }

  // The points for a word typed before its box passes a checkpoint, times factor.
  private int points(String word, int factor) {
    double name = word.equals("Taro") ? 2 : 1;
    return (int) Math.ceil(100 * Math.pow(1.27, word.length() - 2) * factor * name);
  }

  // The boxes on screen.
  private Set<TextFlow> boxes() {
    return this.from().lookup((Node n) -> n instanceof TextFlow && n.isVisible()).queryAll();
  }

  // A box's whole word, typed and untyped.
  private String word(TextFlow box) {
    return box.getChildren().stream().map((Node t) -> ((Text) t).getText()).collect(Collectors.joining());
  }

  // The text of the score line.
  private String scoreText() {
    return this.from().lookup((Node n) -> n instanceof Label && ((Label) n).getText().startsWith("スコア："))
            .queryLabeled().getText();
  }

  // The open tutorial windows.
  private List<Stage> tutorials() {
    return Window.getWindows().stream().filter((Window w) -> w instanceof Stage
            && "タイピングゲーム(チュートリアル)".equals(((Stage) w).getTitle())).map((Window w) -> (Stage) w)
            .collect(Collectors.toList());
  }

  // The canvas the red line is drawn on.
  private Canvas canvas() {
    return this.from().lookup((Node n) -> n instanceof Canvas).query();
  }

  // The first row of the canvas that is red in its middle column, or -1.
  private int redLineY() throws Exception {
    Canvas canvas = this.canvas();
    PixelReader r = WaitForAsyncUtils.asyncFx(() -> canvas.snapshot(null, null)).get().getPixelReader();
    for (int y = 0; y < canvas.getHeight(); y++)
      if (r.getColor(225, y).equals(Color.RED))
        return y;
    return -1;
  }

  // The first node in this test's window that the query (a CSS selector or a text) matches.
  private Node find(String query) {
    return this.from().lookup(query).query();
  }

  // A query from this test's window.
  private NodeQuery from() {
    return this.robot.from(this.stage.getScene().getRoot());
  }
}
