package LorvaNia;

/**
 * Sends each statement of the batch to the data source on its own (BatchOperationMode other than
 * General).
 */
public class IndividualBatch extends BatchQueue {

    public IndividualBatch(ConnectionImpl connection) {
        super(connection);
    }

    @Override
    protected void run(int[] counts) {
        for (int n = 0; n < counts.length; n++) {
            runEntry(n, counts);
        }
    }
}
