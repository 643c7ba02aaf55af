/*
 * Tests Agent's static helpers: snapshot file naming inside a temporary folder, Java name
 * validation, and the layout of the bytecode array returned for a list of classes.
 */
package com.alvero.runtime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AgentTest {
  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();

  private File suggest(String sessionName) {
    return Agent.suggestSnapshotFile("{sessionname}", myFolder.getRoot(), sessionName, 1, ".snapshot");
  }

  @Test
  public void snapshotFilesAreNumberedPastTheHighest() throws Exception {
    assertEquals("app.snapshot", suggest("app").getName());
    myFolder.newFile("app.snapshot");
    // With app.snapshot present the next name is app-1. With app-5 also present it is app-6, one
    // past the highest number, not the first free one.
    assertEquals("app-1.snapshot", suggest("app").getName());
    myFolder.newFile("app-5.snapshot");
    assertEquals("app-6.snapshot", suggest("app").getName());
    // Both / and : become -, so the session name a/b:c gives a-b-c.snapshot.
    assertEquals("a-b-c.snapshot", suggest("a/b:c").getName());
  }

  @Test
  public void snapshotDirectoryMustBeADirectory() throws Exception {
    File file = myFolder.newFile("plain");
    // A plain file given as the directory must raise PresentableException.
    assertThrows(PresentableException.class,
        () -> Agent.suggestSnapshotFile("", file, "app", 1, ".snapshot"));
  }

  @Test
  public void javaIdentifiersAreValidated() {
    // Dots between parts and $ are allowed, but an empty part or a part starting with a digit
    // fails.
    assertTrue(Agent.isValidJavaIdentifier("com.example.Type$1"));
    assertFalse(Agent.isValidJavaIdentifier("com..example"));
    assertFalse(Agent.isValidJavaIdentifier("com.1example"));
    // Empty input gives null, meaning no error, while bad input gives the message text.
    assertNull(Agent.validateJavaTypeOrEmpty("", true));
    assertEquals("Invalid class or interface name 'a b'", Agent.validateJavaTypeOrEmpty("a b", true));
  }

  static class Outer {
    static class Inner {
    }
  }

  @Test
  public void bytecodeGroupsEndWithNull() {
    byte[][] bytecode = Agent.getBytecode(new Class[]{Outer.class, Outer.Inner.class});
    // Two classes give five entries: two groups, each closed by null. Entries 0 and 1 form the
    // first group, and entry 3, equal to entry 1, forms the second.
    assertEquals(5, bytecode.length);
    // The four bytes every Java class file starts with.
    byte[] magic = {(byte)0xCA, (byte)0xFE, (byte)0xBA, (byte)0xBE};
    for (int index : new int[]{0, 1, 3}) {
      byte[] head = new byte[4];
      System.arraycopy(bytecode[index], 0, head, 0, 4);
      assertArrayEquals(magic, head);
    }
    assertArrayEquals(bytecode[1], bytecode[3]);
    assertNull(bytecode[2]);
    assertNull(bytecode[4]);
  }
}
