/*
 * Tests GitManager's stash on a repository made in a temp folder with SampleSrc inside it. Also
 * tests ConfigManager's date stored in .iotp.conf.
 */
package info.belvono.IoTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitManagerTest {
	@TempDir Path tmp;

	@Test
	void resetStashesChangedAndUntrackedFilesSoTheWorkCanBeHadBack() throws Exception {
		File src = new File(tmp.toFile(), "SampleSrc");
		src.mkdir();
		Path sketch = src.toPath().resolve("a.ino");
		Files.writeString(sketch, "one\n");
		try (Git git = Git.init().setDirectory(tmp.toFile()).call()) {
			git.add().addFilepattern(".").call();
			// Signing is off and the author and committer are given, so the commit needs no user
			// settings.
			git.commit().setMessage("init").setSign(false).setAuthor("t", "t@example.org").setCommitter("t", "t@example.org").call();
			Files.writeString(sketch, "two\n");
			Files.writeString(src.toPath().resolve("b.ino"), "new\n");

			// The edit to the tracked a.ino and the untracked b.ino must both go into a single
			// stash entry, leaving the tree clean.
			new GitManager(src).stash();

			assertTrue(git.status().call().isClean());
			assertEquals("one\n", Files.readString(sketch));
			assertFalse(new File(src, "b.ino").exists());
			assertEquals(1, git.stashList().call().size());
		}
	}

	@Test
	void noDefersTheQuestionUntilTheWrittenDate() throws Exception {
		ConfigManager config = new ConfigManager(tmp.toString());
		// With no file yet the check gives false. After write it gives true, and a file holding
		// getDate(-1) gives false again.
		assertFalse(config.readAndCheckDate());
		config.write();
		assertTrue(config.readAndCheckDate());
		Files.writeString(tmp.resolve(".iotp.conf"), config.getDate(-1));
		assertFalse(config.readAndCheckDate());
	}
}
