package LorvaNia;

/**
 * Sends the statements of the batch between the DataDriver's beginBatch and endBatch, so the data
 * source may take them as one (BatchOperationMode=General).
 */
public class GeneralBatch extends BatchQueue {

    public GeneralBatch(ConnectionImpl connection) {
        super(connection);
    }

    @Override
    protected void run(int[] counts) throws Exception {
        DataDriver driver = connection.getDataDriver();
        driver.beginBatch();
        try {
            for (int n = 0; n < counts.length; n++) {
                runEntry(n, counts);
            }
        } finally {
            driver.endBatch();
        }
    }
}
