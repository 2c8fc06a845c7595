package app.datastream;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.BaseMachine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.archive.FileUtils;

/**
 * Exports the live-data pages shown while it runs to a CSV file at path: a header of
 * "name--unit" after an empty first column, then the time and the values of each page.
 */
public final class DataStreamCsvExporter extends BaseMachine {
    public final String path;
    public BufferedWriter writer;
    public boolean headerWritten;

    public DataStreamCsvExporter(String path) {
        this.path = path;
    }

    @Override
    public void onStart() throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            FileUtils.createFile(file);
        }
        writer = new BufferedWriter(new FileWriter(file, true));
        // Rows are appended to a file that already holds a header without writing another one.
        headerWritten = file.length() > 0;
    }

    public final synchronized void export(CDSMessage page) throws IOException {
        if (!isRunning() || writer == null || page.items == null) {
            return;
        }
        StringBuilder row = new StringBuilder();
        if (!headerWritten) {
            for (CDSMessage.CDSItem item : page.items) {
                row.append(",").append((item.name + "--" + item.unit).replaceAll(",", "，"));
            }
            writer.write(row.toString());
            writer.newLine();
            headerWritten = true;
            row.setLength(0);
        }
        row.append(page.createTime);
        for (CDSMessage.CDSItem item : page.items) {
            row.append(",").append(String.valueOf(item.value).replaceAll(",", "，"));
        }
        writer.write(row.toString());
        writer.newLine();
        writer.flush();
    }

    @Override
    public synchronized void onStop() {
        FileUtils.closeCloseableObjectSecurity(writer);
        writer = null;
    }
}
