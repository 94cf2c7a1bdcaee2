package com.zenlavio.ms.server.demo.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.zenlavio.ms.server.demo.xml package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.zenlavio.ms.server.demo.xml
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Port }
     *
     */
    public Port createPort() {
        // JAXBContext.newInstance on this package finds its classes through this @XmlRegistry, so
        // each bound type needs a create method here. Every method returns a new instance on each
        // call and keeps nothing between calls.
        return new Port();
    }

    /**
     * Create an instance of {@link ShardRequestComposite }
     *
     */
    public ShardRequestComposite createShardRequestComposite() {
        return new ShardRequestComposite();
    }

    /**
     * Create an instance of {@link DemoProcess }
     *
     */
    public DemoProcess createDemoProcess() {
        return new DemoProcess();
    }

    /**
     * Create an instance of {@link DemoCollector }
     *
     */
    public DemoCollector createDemoCollector() {
        return new DemoCollector();
    }

    /**
     * Create an instance of {@link Demo }
     *
     */
    public Demo createDemo() {
        return new Demo();
    }

    /**
     * Create an instance of {@link HostSystemResourceMetric }
     *
     */
    public HostSystemResourceMetric createHostSystemResourceMetric() {
        return new HostSystemResourceMetric();
    }

    /**
     * Create an instance of {@link TraceGroup }
     *
     */
    public TraceGroup createTraceGroup() {
        return new TraceGroup();
    }

    /**
     * Create an instance of {@link DemoGenericMetricField }
     *
     */
    public DemoGenericMetricField createDemoGenericMetricField() {
        return new DemoGenericMetricField();
    }

    /**
     * Create an instance of {@link ShardRequest }
     *
     */
    public ShardRequest createShardRequest() {
        return new ShardRequest();
    }

    /**
     * Create an instance of {@link ServedChild }
     *
     */
    public ServedChild createServedChild() {
        return new ServedChild();
    }

    /**
     * Create an instance of {@link ServedTrace }
     *
     */
    public ServedTrace createServedTrace() {
        return new ServedTrace();
    }

    /**
     * Create an instance of {@link DemoStorage }
     *
     */
    public DemoStorage createDemoStorage() {
        return new DemoStorage();
    }

    /**
     * Create an instance of {@link ServedTx }
     *
     */
    public ServedTx createServedTx() {
        return new ServedTx();
    }

    /**
     * Create an instance of {@link ResultCodeValue }
     *
     */
    public ResultCodeValue createResultCodeValue() {
        return new ResultCodeValue();
    }

    /**
     * Create an instance of {@link DemoShard }
     *
     */
    public DemoShard createDemoShard() {
        return new DemoShard();
    }

    /**
     * Create an instance of {@link ProcessResourceMetric }
     *
     */
    public ProcessResourceMetric createProcessResourceMetric() {
        return new ProcessResourceMetric();
    }

    /**
     * Create an instance of {@link ResultCode }
     *
     */
    public ResultCode createResultCode() {
        return new ResultCode();
    }

    /**
     * Create an instance of {@link ReadWaitMetric }
     *
     */
    public ReadWaitMetric createReadWaitMetric() {
        return new ReadWaitMetric();
    }

    /**
     * Create an instance of {@link Tx }
     *
     */
    public Tx createTx() {
        return new Tx();
    }

    /**
     * Create an instance of {@link DemoMetricField }
     *
     */
    public DemoMetricField createDemoMetricField() {
        // The metric classes in this package hold one DemoMetricField per element, and setters
        // keep the reference. Sharing one instance between two fields makes both marshal the same
        // content and change together, so create one per field.
        return new DemoMetricField();
    }

    /**
     * Create an instance of {@link VmResourceMetric }
     *
     */
    public VmResourceMetric createVmResourceMetric() {
        return new VmResourceMetric();
    }

    /**
     * Create an instance of {@link MachineResourceMetric }
     *
     */
    public MachineResourceMetric createMachineResourceMetric() {
        return new MachineResourceMetric();
    }

    /**
     * Create an instance of {@link RequestMetric }
     *
     */
    public RequestMetric createRequestMetric() {
        return new RequestMetric();
    }

    /**
     * Create an instance of {@link ServerResponseMetric }
     *
     */
    public ServerResponseMetric createServerResponseMetric() {
        return new ServerResponseMetric();
    }

    /**
     * Create an instance of {@link DemoGenericMetric }
     *
     */
    public DemoGenericMetric createDemoGenericMetric() {
        return new DemoGenericMetric();
    }

    /**
     * Create an instance of {@link DemoDnsEntry }
     *
     */
    public DemoDnsEntry createDemoDnsEntry() {
        return new DemoDnsEntry();
    }

    /**
     * Create an instance of {@link StorageResourceMetric }
     *
     */
    public StorageResourceMetric createStorageResourceMetric() {
        return new StorageResourceMetric();
    }

    /**
     * Create an instance of {@link OutLink }
     *
     */
    public OutLink createOutLink() {
        return new OutLink();
    }

    /**
     * Create an instance of {@link KV }
     *
     */
    public KV createKV() {
        return new KV();
    }

    /**
     * Create an instance of {@link DemoService }
     *
     */
    public DemoService createDemoService() {
        return new DemoService();
    }

    /**
     * Create an instance of {@link ClientTrace }
     *
     */
    public ClientTrace createClientTrace() {
        return new ClientTrace();
    }

    /**
     * Create an instance of {@link Port.Tx }
     *
     */
    public Port.Tx createPortTx() {
        // Nested static classes get methods named after outer and inner class. Port.Tx is a
        // different type from the top-level Tx made by createTx.
        return new Port.Tx();
    }

    /**
     * Create an instance of {@link ShardRequestComposite.Causes }
     *
     */
    public ShardRequestComposite.Causes createShardRequestCompositeCauses() {
        // This makes the wrapper element used inside ShardRequestComposite. A new instance has no
        // request list until getRequest is first called.
        return new ShardRequestComposite.Causes();
    }

    /**
     * Create an instance of {@link DemoProcess.ProductInfo }
     *
     */
    public DemoProcess.ProductInfo createDemoProcessProductInfo() {
        // Like the other nested types, this is built with its no-argument constructor and carries
        // no state from the outer object.
        return new DemoProcess.ProductInfo();
    }

    /**
     * Create an instance of {@link DemoCollector.VmWareInfo }
     *
     */
    public DemoCollector.VmWareInfo createDemoCollectorVmWareInfo() {
        return new DemoCollector.VmWareInfo();
    }

}
