/*
 * Builds one page entry per image path, copies the same four margins into each, then writes the
 * PDF in one pass and answers either the output path or an error. One shared instance is created
 * on the first getInstance call. register attaches it to the activity's view and must run before
 * Dart calls exportPdf.
 */
package pdf.documents.scanner;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the PDF export channel: exportPdf puts each image on a page of its own, in order, with the
 * margins given for every page, and answers the output path.
 */
public class ChannelService {
    private static ChannelService instance;

    public static ChannelService getInstance() {
        if (instance == null) {
            instance = new ChannelService();
        }
        return instance;
    }

    void register(MainActivity activity) {
        new MethodChannel(activity.getFlutterView(), "pdf.documents.scanner/pdf").setMethodCallHandler((methodCall, result) -> handleCall(methodCall, result));
    }

    private void handleCall(MethodCall methodCall, MethodChannel.Result result) {
        if (!methodCall.method.equals("exportPdf")) {
            result.notImplemented();
            return;
        }
        // paths must be present. The loop index becomes each entry's position, so pages follow the
        // list order.
        List<String> paths = methodCall.argument("paths");
        String outputPath = methodCall.argument("outputPath");
        List<PdfExporter.PageEntry> pages = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            PdfExporter.PageEntry entry = new PdfExporter.PageEntry(paths.get(i), i);
            // Margins are read again for every page, so all pages get the same values.
            entry.marginLeft = margin(methodCall, "marginLeft");
            entry.marginTop = margin(methodCall, "marginTop");
            entry.marginRight = margin(methodCall, "marginRight");
            entry.marginBottom = margin(methodCall, "marginBottom");
            pages.add(entry);
        }
        try {
            new PdfExporter(pages).saveToFile(outputPath);
            result.success(outputPath);
        } catch (IOException e) {
            result.error("EXPORT FAILED", e.getMessage(), null);
        }
    }

    /**
     * An absent margin counts as 0, while a present one must be an integer.
     */
    private static int margin(MethodCall methodCall, String name) {
        Integer margin = methodCall.argument(name);
        return margin == null ? 0 : margin;
    }
}
