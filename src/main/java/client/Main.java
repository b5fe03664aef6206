package client;

// The start: opens the client's window.
public class Main {
  public static void main(String[] args) {
    new DialogConnect1().setVisible(true);
  }
}
