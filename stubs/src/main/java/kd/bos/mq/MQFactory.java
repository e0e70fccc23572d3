// Stand-in for the Cosmic platform: message queues (in-process)
package kd.bos.mq;

public final class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region + "/" + queue);
    }
}
