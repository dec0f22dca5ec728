/*
 * Sets jacorb.log.default.verbosity as a system property before building a JdkLoggerFactory. The
 * first test checks that a file logger drops messages below that level and writes kept ones as
 * "[name] LEVEL: message". The second checks that an unrecognised verbosity makes the constructor
 * throw. The property is cleared after each test.
 */
package sellatix.util.orb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.avalon.framework.logger.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JdkLoggerFactoryIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("jacorb.log.default.verbosity");
    }

    @Test
    public void fileLoggerKeepsWhatTheDefaultVerbosityAllows() throws Exception {
        // Set before the factory is built, since the factory takes its level from it.
        System.setProperty("jacorb.log.default.verbosity", "warn");
        File file = new File(tmp.getRoot(), "orb.log");
        Logger log = new JdkLoggerFactory().getNamedLogger("jacorb.test", file.getPath(), 0);
        log.info("dropped");
        log.warn("kept");
        // Only the warning is written, with the JDK level name WARNING and a single newline.
        assertEquals("[jacorb.test] WARNING: kept\n", new String(Files.readAllBytes(file.toPath())));
    }

    @Test(expected = IllegalArgumentException.class)
    public void badVerbosityIsRejected() {
        // "5" is not accepted as a verbosity, so construction must fail.
        System.setProperty("jacorb.log.default.verbosity", "5");
        new JdkLoggerFactory();
    }
}
