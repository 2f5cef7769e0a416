package obvatro.utils.test;

import junit.framework.TestCase;

/**
 * Base class of the project's JUnit tests.
 */
public abstract class AbstractTestCase extends TestCase {

    /**
     * JUnit 3 runs the test method named by testName via reflection.
     */
    public AbstractTestCase(String testName) {
        super(testName);
    }
}
