package fox.ninetales.example;

import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;

/**
 * A boot step: reports its progress, then succeeds.
 */
public class ExampleBoot extends FXBoot {

    @Override
    public void start(FXInterface intf, FXProgressContext context) {
        context.setName("example boot");
        context.work(50);
        context.success();
    }
}
