// Stand-in for MaterialShowcaseView (com.github.deano2390:MaterialShowcaseView), which is not
// served here: the pause before each item of a sequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
