/*
 * Maps a filter type and a strength to a ready filter object. Equality is defined on type and
 * strength, so the manager can reuse a cached result when the same settings come again.
 */
package pdf.documents.scanner.filter;

import pdf.documents.scanner.filters.BinarizeFilter;
import pdf.documents.scanner.filters.ColorCopyFilter;
import pdf.documents.scanner.filters.ColorLevelsFilter;
import pdf.documents.scanner.filters.HistogramLevelFilter;

/**
 * 根据配置信息，选择需要的Filter
 */
public class FilterConfig {

    /**
     * Order matters, because callers pick a type by its ordinal.
     */
    public enum FilterType {
        normal,
        incContrast,
        gray,
        blackWhite,
    }

    public double strength = 1;
    public FilterType type;
    public ImageFilter filter;

    FilterConfig(FilterType type, double strength) {
        this.type = type;
        this.strength = strength;

        switch (type) {
            case normal:
                filter = new ColorCopyFilter();
                break;
            case incContrast:
                filter = new ColorLevelsFilter();
                break;
            case gray:
                filter = new HistogramLevelFilter();
                break;
            case blackWhite:
                // The binarize filter starts with zero strength
                filter = new BinarizeFilter();
                // Only the filter object's strength starts at zero; this config's own strength
                // field still holds the requested value.
                filter.strength = 0;
                return;
            default:
                filter = new ColorCopyFilter();
                break;
        }

    }


    /**
     * Equal only for the same type and exactly the same strength value; the filter instances are
     * not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FilterConfig) {
            FilterConfig filterConfig = (FilterConfig) obj;
            return filterConfig.strength == strength && filterConfig.type == type;
        }

        return false;
    }
}
