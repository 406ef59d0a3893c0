package teldetix.net.teldetix;

/**
 * The process-wide state under the name most of the code uses: every member is AppGlobals'.
 */
public class GlobalState extends AppGlobals {
}
