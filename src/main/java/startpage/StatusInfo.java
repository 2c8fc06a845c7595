/*
 * Holds a status code with message and detail text; toString serializes the whole object to JSON
 * with fastjson.
 */
package startpage;

import com.alibaba.fastjson.JSON;

public final class StatusInfo{
    
    public int status;
    
    public String message;
    
    public String detail;
    
    public StatusInfo(int status){
        this.status = status;
        
        this.message = "";
        this.detail = "";
    }
    
    /**
     * The message-only form sets status 1 and a null detail.
     */
    public StatusInfo(String message){
        this.status = 1;
        
        this.message = message;
        
        this.detail = null;
    }
    
    @Override
    public String toString(){
        return JSON.toJSONString(this);
    }
}
