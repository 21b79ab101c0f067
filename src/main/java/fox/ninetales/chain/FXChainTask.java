/*
 * One step of an FXEventChain, given the chain and the current arguments.
 */
package fox.ninetales.chain;

@FunctionalInterface
public interface FXChainTask {
    void run(FXEventChain chain,Object... args);
}
