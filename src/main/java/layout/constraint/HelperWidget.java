package layout.constraint;

// 다른 도우미 위젯이 확장하는 위젯 그룹입니다.
public class HelperWidget extends WidgetGroup {
    public boolean optimized = false;
}
